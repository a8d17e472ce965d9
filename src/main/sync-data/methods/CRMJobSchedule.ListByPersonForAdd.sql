SELECT CAST(s.ClientAddressId AS TEXT) AS ClientAddressId
FROM CRMJobSchedule s
WHERE s.PersonId = #PersonId# AND s.PlanDate = #PlanDate#
  AND s.ClientAddressId NOT IN (SELECT t.ClientAddressId FROM CRMJobSchedule t WHERE t.PersonId = #MainPersonId# AND t.PlanDate = #TargetRouteDate#)
ORDER BY s.RouteOrder
