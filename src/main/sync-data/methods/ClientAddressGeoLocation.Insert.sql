INSERT INTO ClientAddressGeoLocation (ClientAddressId, Latitude, Longitude) VALUES (#ClientAddressId#, #Latitude#, #Longitude#)
