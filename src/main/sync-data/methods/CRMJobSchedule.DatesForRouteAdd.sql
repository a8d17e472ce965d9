SELECT PlanDate, strftime('%d.%m.%Y', PlanDate) AS PlanDtTitle, COUNT(*) AS VisitCount
FROM CRMJobSchedule
WHERE PersonId = #PersonId#
GROUP BY PlanDate
ORDER BY PlanDate DESC
