SELECT COUNT(*) AS IsExists FROM ClientAddressSupply
WHERE ClientAddressId = #ClientAddressId# AND SupplyCompanyId = #SupplyCompanyId#
