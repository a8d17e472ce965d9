SELECT COALESCE(MAX(ClientAddressId), 0) + 1 AS ClientAddressId FROM ClientAddress
