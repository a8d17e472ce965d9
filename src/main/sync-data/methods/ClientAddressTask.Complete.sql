UPDATE ClientAddressTask
SET TaskText = #TaskText#, PlanCompleteDate = #PlanCompleteDate#, CompleteComment = #CompleteComment#,
  CompleteDate = CASE WHEN COALESCE(#CompleteComment#, '') = '' THEN NULL ELSE COALESCE(CompleteDate, datetime('now', 'localtime')) END,
  ResponseText = #ResponseText#, IsComplete = IFNULL(#IsComplete#, 0), CompleteTime = datetime('now', 'localtime'), IsLocal = 1
WHERE ClientAddressTaskId = #ClientAddressTaskId# OR (PointId = #PointId# AND PointType = #PointType# AND LineNumber = #LineNumber#)
