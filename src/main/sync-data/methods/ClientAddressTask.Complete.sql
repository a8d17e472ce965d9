UPDATE ClientAddressTask
SET TaskText = #TaskText#, PlanCompleteDate = #PlanCompleteDate#, CompleteComment = #CompleteComment#,
  CompleteDate = CASE WHEN COALESCE(#CompleteComment#, '') = '' THEN NULL ELSE COALESCE(CompleteDate, datetime('now', 'localtime')) END
WHERE ClientAddressTaskId = #ClientAddressTaskId#
