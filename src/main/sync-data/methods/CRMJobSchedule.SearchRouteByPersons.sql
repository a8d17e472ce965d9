SELECT CAST(s.ClientAddressId AS TEXT) AS ClientAddressId, c.ClientAddressName, c.Address AS Location, g.Latitude, g.Longitude,
  CAST(s.PersonId AS TEXT) AS PersonId, p.PersonName, j.CRMJobName
FROM CRMJobSchedule s
JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
JOIN ClientAddressGeoLocation g ON g.ClientAddressId = s.ClientAddressId
LEFT JOIN Person p ON p.PersonId = s.PersonId
LEFT JOIN CRMJob j ON j.CRMJobId = s.CRMJobId
WHERE s.PlanDate = #PlanDate# AND #PersonRegion# LIKE '%,' || s.PersonId || ',%'
ORDER BY s.PersonId, s.RouteOrder
