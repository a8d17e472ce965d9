UPDATE PPCOrder SET OnSyncStatus = 1 WHERE OrderNumber = #OrderNumber#
