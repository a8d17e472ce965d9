SELECT s.CRMJobScheduleId, CAST(s.ClientAddressId AS TEXT) AS ClientAddressId, s.PlanDate, c.ClientAddressName, c.Address AS Location,
  s.CompleteStatus, st.StatusName AS DisplayName, st.StatusName, c.BACityTreeId, b.BACityName, s.ProblemId, s.ProblemComment,
  0 AS IsProblemEditable, 0 AS IsCommentVisible, j.CRMJobName
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN CRMJobScheduleStatus st ON st.CompleteStatus = s.CompleteStatus
LEFT JOIN CRMJob j ON j.CRMJobId = s.CRMJobId
LEFT JOIN BACityTree b ON b.BACityTreeId = c.BACityTreeId
WHERE s.CRMJobScheduleId = #CRMJobScheduleId#
