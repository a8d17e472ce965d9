SELECT CAST(c.ClientAddressId AS TEXT) AS ClientAddressId, CAST(p.PersonId AS TEXT) AS PersonId, c.ClientAddressName, c.Address,
  c.Address AS Location, p.PersonName, j.CRMJobName, g.Latitude, g.Longitude,
  CASE WHEN s.CompleteStatus = 'Completed' THEN '1' WHEN s.ClientAddressId IS NOT NULL THEN '0' ELSE '-1' END AS IsMarkerCompleted
FROM ClientAddress c
LEFT JOIN ClientAddressGeoLocation g ON g.ClientAddressId = c.ClientAddressId
LEFT JOIN Pars p ON 1 = 1
LEFT JOIN CRMJobSchedule s ON s.ClientAddressId = c.ClientAddressId AND s.PlanDate = #PlanDate# AND #PersonRegion# LIKE '%,' || s.PersonId || ',%'
LEFT JOIN CRMJob j ON j.CRMJobId = s.CRMJobId
WHERE c.ClientAddressId = #ClientAddressId# AND c.IsClosed = 0
