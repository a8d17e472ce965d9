INSERT INTO PPCOrder (OrderNumber, ClientAddressId, OrderDate, OrderSum, IsReadOnly, OnSyncStatus) VALUES ('1001-00017', 2001, '2026-12-01 10:15:00', 4740.00, 1, 0);
INSERT INTO PPCOrder (OrderNumber, ClientAddressId, OrderDate, OrderSum, IsReadOnly, OnSyncStatus) VALUES ('1001-00018', 2002, '2026-12-02 11:40:00', 1260.00, 0, 0);
