INSERT INTO PPCOrder (OrderNumber, ClientAddressId, OrderDate, OrderSum, IsReadOnly, OnSyncStatus, WareHouseId, ActionDate)
VALUES (#OrderNumber#, #ClientAddressId#, #CreateId#, 0, 0, 0, #WareHouseId#, date(#CreateId#, '+1 day'))
