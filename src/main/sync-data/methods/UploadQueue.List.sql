SELECT Id AS ItemId, COALESCE(Description, Title) AS Title, Status, StatusText, AttemptCount
FROM UploadQueue
ORDER BY Priority DESC, PlaceTime
