SELECT Latitude, Longitude FROM ClientAddressGeoLocation WHERE ClientAddressId = #ClientAddressId#
