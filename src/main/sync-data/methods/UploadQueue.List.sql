SELECT Id AS ItemId, Title, Status, StatusText, AttemptCount
FROM UploadQueue
ORDER BY Priority DESC, PlaceTime
