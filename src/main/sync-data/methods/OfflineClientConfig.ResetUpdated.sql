UPDATE OfflineClientConfig
SET IsUpdated = 0
