UPDATE PPCOrder SET OnSyncStatus = 2 WHERE OrderNumber = #OrderNumber#
