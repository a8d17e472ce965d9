SELECT PlanDate, MAX(RouteDate) AS RouteDate, COUNT(*) AS VisitCount
FROM CRMJobSchedule
WHERE PersonId = #PersonId#
GROUP BY PlanDate
ORDER BY PlanDate DESC
