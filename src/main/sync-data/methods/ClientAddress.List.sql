SELECT ClientAddressId, ClientAddressName, Address, LegalName
FROM ClientAddress
WHERE IsClosed = 0
ORDER BY ClientAddressName
