SELECT PersonId, PersonName, CASE WHEN PersonId = (SELECT PersonId FROM Pars) THEN 1 ELSE 0 END AS IsMainPerson, RouteMarkerColorId
FROM Person
ORDER BY IsMainPerson DESC, PersonName
