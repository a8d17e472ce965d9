UPDATE CRMJobSchedule
SET CompleteStatus = COALESCE(#CompleteStatus#, CompleteStatus), Duration = COALESCE(#Duration#, Duration),
  CashSumm = COALESCE(#CashSumm#, CashSumm), ProblemId = #ProblemId#, ProblemComment = #ProblemComment#,
  StartTime = CASE WHEN #CompleteStatus# = 'Completed' THEN COALESCE(StartTime, datetime('now', 'localtime')) ELSE StartTime END
WHERE CRMJobScheduleId = #CRMJobScheduleId#
