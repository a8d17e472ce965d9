SELECT s.ClientAddressId, c.ClientAddressName, g.Latitude, g.Longitude, s.PersonId
FROM CRMJobSchedule s
JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
JOIN ClientAddressGeoLocation g ON g.ClientAddressId = s.ClientAddressId
WHERE s.PlanDate = #PlanDate# AND #PersonRegion# LIKE '%,' || s.PersonId || ',%'
ORDER BY s.PersonId, s.RouteOrder
