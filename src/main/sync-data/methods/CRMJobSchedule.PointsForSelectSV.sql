SELECT CAST(s.ClientAddressId AS TEXT) AS ClientAddressId, 0 AS Selected, c.ClientAddressName, c.Address
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
WHERE s.PersonId = #PersonId# AND s.PlanDate = #PlanDate#
ORDER BY s.RouteOrder
