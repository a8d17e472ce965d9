UPDATE OfflineClientConfig
SET StatusId = #StatusId#, StatusComment = #StatusComment#, IsUpdated = 0
WHERE ParamId = #ParamId#
