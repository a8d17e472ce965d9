SELECT CAST(s.ClientAddressId AS TEXT) AS ClientAddressId, s.RouteOrder, c.ClientAddressName, c.Address AS Location, g.Latitude, g.Longitude, 0 AS IsSelected
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN ClientAddressGeoLocation g ON g.ClientAddressId = s.ClientAddressId
WHERE s.PersonId = #PersonId# AND s.PlanDate = #PlanDate#
  AND s.ClientAddressId NOT IN (SELECT d.ClientAddressId FROM CRMJobSchedule d WHERE d.PersonId = #PersonId# AND d.PlanDate = #DstPlanDate#)
ORDER BY s.RouteOrder
