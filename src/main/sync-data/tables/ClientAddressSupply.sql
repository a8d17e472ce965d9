INSERT INTO ClientAddressSupply (ClientAddressSupplyId, ClientAddressId, SupplyCompanyId, CRMDbId, IsCredit, IsDelivered, IsOrdered) VALUES (15201, 2002, 'S15001', NULL, 0, 1, 1);
