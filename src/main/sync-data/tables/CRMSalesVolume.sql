INSERT INTO CRMSalesVolume (SalesVolumeId, PersonId, ClientAddressId, WareId, SaleDate, Quantity, Volume, Summ) VALUES (17001, 1001, 2001, 3001, '2026-12-01T00:00:00', 120, 60, 4200.00);
INSERT INTO CRMSalesVolume (SalesVolumeId, PersonId, ClientAddressId, WareId, SaleDate, Quantity, Volume, Summ) VALUES (17002, 1001, 2001, 3002, '2026-12-08T00:00:00', 24, 24, 2640.00);
INSERT INTO CRMSalesVolume (SalesVolumeId, PersonId, ClientAddressId, WareId, SaleDate, Quantity, Volume, Summ) VALUES (17003, 1001, 2002, 3001, '2026-12-15T00:00:00', 48, 24, 1680.00);
INSERT INTO CRMSalesVolume (SalesVolumeId, PersonId, ClientAddressId, WareId, SaleDate, Quantity, Volume, Summ) VALUES (17004, 1001, 2001, 3001, '2026-12-16T00:00:00', 60, 30, 2100.00);
