SELECT ClientAddressId, LineNumber, ClientAddressContactName, Position, Phone
FROM ClientAddressContact
WHERE ClientAddressId = #ClientAddressId# AND LineNumber = #LineNumber#
