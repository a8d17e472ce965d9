SELECT t.ClientAddressTaskId, c.ClientAddressName, t.TaskText, t.CompleteDate
FROM ClientAddressTask t LEFT JOIN ClientAddress c ON c.ClientAddressId = t.ClientAddressId
WHERE t.CompleteDate IS NOT NULL ORDER BY t.CompleteDate DESC
