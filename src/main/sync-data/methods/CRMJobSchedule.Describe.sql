SELECT s.CRMJobScheduleId, s.ClientAddressId, c.ClientAddressName, c.Address AS Location, s.PlanDate,
  s.CompleteStatus, st.StatusName AS DisplayName, st.StatusName, s.StartTime, s.Duration, s.CashSumm,
  s.ProblemId, p.ProblemName, s.ProblemComment, p.IsCommentVisible, 1 AS IsProblemEditable,
  s.Comment, s.Added, 0 AS CAAdded, c.CheckAudit
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN CRMJobScheduleStatus st ON st.CompleteStatus = s.CompleteStatus
LEFT JOIN CRMProblem p ON p.ProblemId = s.ProblemId
WHERE s.CRMJobScheduleId = #CRMJobScheduleId#
