SELECT c.ClientAddressId, c.ClientAddressName, g.Latitude AS CALatitude, g.Longitude AS CALongitude,
  'Указать' AS SetLocation
FROM ClientAddress c
LEFT JOIN ClientAddressGeoLocation g ON g.ClientAddressId = c.ClientAddressId
WHERE c.ClientAddressId = #ClientAddressId#
