DELETE FROM ClientAddressSupply
WHERE ClientAddressId = #ClientAddressId# AND SupplyCompanyId = #SupplyCompanyId#
