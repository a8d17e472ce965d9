DELETE FROM ClientAddressGeoLocation WHERE ClientAddressId = #ClientAddressId#
