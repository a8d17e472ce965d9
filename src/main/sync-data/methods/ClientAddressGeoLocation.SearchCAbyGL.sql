SELECT CAST(c.ClientAddressId AS TEXT) AS ClientAddressId, CAST(p.PersonId AS TEXT) AS PersonId, c.ClientAddressName,
  c.Address AS Location, p.PersonName, NULL AS CRMJobName, g.Latitude, g.Longitude, '-1' AS IsMarkerCompleted
FROM ClientAddress c
JOIN ClientAddressGeoLocation g ON g.ClientAddressId = c.ClientAddressId
LEFT JOIN Pars p ON 1 = 1
WHERE c.IsClosed = 0
  AND g.Latitude BETWEEN #Latitude1# AND #Latitude2#
  AND g.Longitude BETWEEN #Longitude3# AND #Longitude1#
ORDER BY c.ClientAddressName
