DELETE FROM ClientAddressContact
WHERE ClientAddressId = #ClientAddressId# AND LineNumber = #LineNumber#
