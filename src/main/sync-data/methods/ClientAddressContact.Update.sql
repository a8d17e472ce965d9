UPDATE ClientAddressContact
SET ClientAddressContactName = #ClientAddressContactName#, Position = #Position#, Phone = #Phone#
WHERE ClientAddressId = #ClientAddressId# AND LineNumber = #LineNumber#
