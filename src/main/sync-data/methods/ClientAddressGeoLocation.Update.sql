UPDATE ClientAddressGeoLocation SET Latitude = #Latitude#, Longitude = #Longitude#
WHERE ClientAddressId = #ClientAddressId#
