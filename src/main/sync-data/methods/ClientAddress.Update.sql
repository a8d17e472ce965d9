UPDATE ClientAddress
SET ClientAddressName = #ClientAddressName#, Address = #Address#, LegalName = #LegalName#
WHERE ClientAddressId = #ClientAddressId#
