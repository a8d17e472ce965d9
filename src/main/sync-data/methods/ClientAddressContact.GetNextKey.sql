SELECT COALESCE(MAX(LineNumber), 0) + 1 AS LineNumber
FROM ClientAddressContact
WHERE ClientAddressId = #ClientAddressId#
