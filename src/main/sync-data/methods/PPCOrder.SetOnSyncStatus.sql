UPDATE PPCOrder
SET OnSyncStatus = #OnSyncStatus#
WHERE OrderNumber = #OrderNumber#
