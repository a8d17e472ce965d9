SELECT ClientAddressId, LineNumber, ClientAddressContactName, Position, Phone
FROM ClientAddressContact
WHERE ClientAddressId = #ClientAddressId#
ORDER BY LineNumber
