INSERT INTO ClientAddressSupply (ClientAddressSupplyId, ClientAddressId, SupplyCompanyId, CRMDbId, IsCredit, IsDelivered, IsOrdered)
SELECT #ClientAddressSupplyId#, #ClientAddressId#, #SupplyCompanyId#, #CRMDbId#, #IsCredit#, #IsDelivered#, #IsOrdered#
WHERE NOT EXISTS (SELECT 1 FROM ClientAddressSupply WHERE ClientAddressId = #ClientAddressId# AND SupplyCompanyId = #SupplyCompanyId#)
