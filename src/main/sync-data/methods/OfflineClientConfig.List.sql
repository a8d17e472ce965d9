SELECT ParamId, ParamName, ParamValue, IsEditable, StatusId, StatusComment
FROM OfflineClientConfig
WHERE IsUpdated = 1 OR IFNULL(#ForSendConfirmation#, 0) = 1
ORDER BY ParamId
