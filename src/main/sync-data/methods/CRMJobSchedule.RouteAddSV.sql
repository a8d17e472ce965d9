SELECT p.PersonId, p.PersonName, CASE WHEN p.PersonId = #MainPersonId# THEN 1 ELSE 0 END AS IsMainPerson,
  d.PlanDate, strftime('%d.%m.%Y', d.PlanDate) AS PlanDtTitle, NULL AS Points, j.CRMJobId, j.CRMJobName,
  strftime('%Y-%m-%dT00:00:00', 'now', 'localtime') AS TargetRouteDate, #MainPersonId# AS MainPersonId
FROM Person p
LEFT JOIN (SELECT PersonId, MAX(PlanDate) AS PlanDate FROM CRMJobSchedule
  WHERE PlanDate <= strftime('%Y-%m-%dT23:59:59', 'now', 'localtime') GROUP BY PersonId) d ON d.PersonId = p.PersonId
LEFT JOIN (SELECT CRMJobId, CRMJobName FROM CRMJob ORDER BY CRMJobId LIMIT 1) j
WHERE p.PersonId <> #MainPersonId#
ORDER BY p.PersonName
LIMIT 1
