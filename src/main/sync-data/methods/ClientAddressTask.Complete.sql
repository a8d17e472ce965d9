UPDATE ClientAddressTask SET ResponseText = #ResponseText#, IsComplete = IFNULL(#IsComplete#, 0), CompleteTime = datetime('now', 'localtime'), IsLocal = 1
WHERE PointId = #PointId# AND PointType = #PointType# AND LineNumber = #LineNumber#
