SELECT s.CRMJobScheduleId, s.RouteOrder, c.ClientAddressName, c.Address, st.StatusName, j.CRMJobName, s.CompleteStatus, s.ClientAddressId, s.PlanDate, s.PersonId
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN CRMJobScheduleStatus st ON st.CompleteStatus = s.CompleteStatus
LEFT JOIN CRMJob j ON j.CRMJobId = s.CRMJobId
WHERE s.PersonId = #PersonId# AND s.PlanDate = #PlanDate#
ORDER BY s.RouteOrder
