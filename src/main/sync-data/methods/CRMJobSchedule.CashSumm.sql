SELECT s.CRMJobScheduleId, s.PlanDate, c.ClientAddressName, s.CashSumm
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
WHERE s.PersonId = (SELECT PersonId FROM Pars) AND s.CashSumm > 0
ORDER BY s.PlanDate, s.RouteOrder
