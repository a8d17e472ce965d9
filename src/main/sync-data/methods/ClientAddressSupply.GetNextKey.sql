SELECT COALESCE(MAX(ClientAddressSupplyId), 0) + 1 AS ClientAddressSupplyId FROM ClientAddressSupply
