SELECT CASE WHEN EXISTS (SELECT 1 FROM ClientAddressGeoLocation WHERE ClientAddressId = #ClientAddressId# AND Latitude IS NOT NULL) THEN 0 ELSE 1 END AS IsRequired
