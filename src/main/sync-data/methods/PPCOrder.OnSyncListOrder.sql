SELECT OrderNumber, ClientAddressId, OrderDate, ActionDate, WareHouseId, OrderSum
FROM PPCOrder
WHERE OnSyncStatus = 1 AND IsReadOnly = 0 AND (#OrderNumber# IS NULL OR OrderNumber = #OrderNumber#)
