SELECT PlanDate, MAX(RouteDate) AS RouteDate, COUNT(*) AS VisitCount
FROM CRMJobSchedule
WHERE PersonId = (SELECT PersonId FROM Pars)
GROUP BY PlanDate
ORDER BY PlanDate DESC
