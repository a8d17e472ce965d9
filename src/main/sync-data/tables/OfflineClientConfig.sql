INSERT INTO OfflineClientConfig (ParamId, ParamName, ParamValue, IsEditable, IsUpdated, StatusId, StatusComment) VALUES ('5', 'IsOnlineQueueEnabled', '1', 1, 1, NULL, NULL);
INSERT INTO OfflineClientConfig (ParamId, ParamName, ParamValue, IsEditable, IsUpdated, StatusId, StatusComment) VALUES ('6', 'OnlineSyncWifiOnly', '0', 1, 1, NULL, NULL);
