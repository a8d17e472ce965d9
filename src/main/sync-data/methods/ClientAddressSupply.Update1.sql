UPDATE ClientAddressSupply
SET SupplyCompanyId = #SupplyCompanyIdNew#, CRMDbId = #CRMDbIdNew#, IsCredit = #IsCredit#, IsDelivered = #IsDelivered#, IsOrdered = #IsOrdered#
WHERE ClientAddressId = #ClientAddressId# AND SupplyCompanyId = #SupplyCompanyId#
