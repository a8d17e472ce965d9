SELECT PointId, PointType, LineNumber, ClientAddressId, TaskText, CreateId, CreatePersonId, PlanCompleteTime, ResponseText, IsComplete
FROM ClientAddressTask
WHERE ClientAddressId = #ClientAddressId# AND PointType = 2 AND IFNULL(IsComplete, 0) = 0
ORDER BY CreateId, PointId
LIMIT 1
