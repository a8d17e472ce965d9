SELECT PersonId, PersonName, CASE WHEN PersonId = #MainPersonId# THEN 1 ELSE 0 END AS IsMainPerson
FROM Person
ORDER BY IsMainPerson DESC, PersonName
