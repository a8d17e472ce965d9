SELECT s.CRMJobScheduleId, s.RouteOrder, c.ClientAddressName, c.Address, st.StatusName, s.CompleteStatus, s.ClientAddressId, s.PlanDate
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN CRMJobScheduleStatus st ON st.CompleteStatus = s.CompleteStatus
WHERE s.PersonId = (SELECT PersonId FROM Pars) AND s.PlanDate = #PlanDate#
ORDER BY s.RouteOrder
