SELECT ClientAddressId, ClientAddressName, Address, LegalName, IsClosed, 0 AS Added
FROM ClientAddress
WHERE ClientAddressId = #ClientAddressId#
