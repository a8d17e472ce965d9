SELECT CAST(c.ClientAddressId AS TEXT) AS PointId, c.ClientAddressName AS PointName, c.Address AS PointAddressName, g.Latitude, g.Longitude
FROM ClientAddress c
JOIN ClientAddressGeoLocation g ON g.ClientAddressId = c.ClientAddressId
WHERE c.IsClosed = 0 AND (c.ClientAddressName LIKE #SearchPattern# ESCAPE '\' OR c.Address LIKE #SearchPattern# ESCAPE '\')
ORDER BY c.ClientAddressName
