SELECT CAST(ClientAddressId AS TEXT) AS ClientAddressId, 0 AS Selected, ClientAddressName, Address
FROM ClientAddress
WHERE IsClosed = 0
ORDER BY ClientAddressName
