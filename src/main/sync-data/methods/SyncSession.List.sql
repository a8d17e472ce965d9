SELECT SessionId, PersonName, SessionDate, SessionMode, Status
FROM SyncSession
ORDER BY SessionDate DESC
