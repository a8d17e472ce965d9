INSERT INTO MonLastBuf (ClientAddressId, CRMJobScheduleId, PlanDate, CompleteStatus)
SELECT p.ClientAddressId, p.CRMJobScheduleId, p.PlanDate, p.CompleteStatus
FROM CRMJobSchedule s
JOIN CRMJobSchedule p ON p.ClientAddressId = s.ClientAddressId AND p.PlanDate < s.PlanDate
WHERE s.CRMJobScheduleId = #CRMJobScheduleId#
ORDER BY p.PlanDate DESC
LIMIT 1
