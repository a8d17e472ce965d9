SELECT SupplyCompanyId, SupplyCompanyName
FROM ClientAddressBan
WHERE ClientAddressId = #ClientAddressId#
ORDER BY SupplyCompanyName
