UPDATE WorkReportInfo
SET Comment = (SELECT w.Comment FROM MonLastBuf m JOIN WorkReportInfo w ON w.CRMJobScheduleId = m.CRMJobScheduleId)
WHERE CRMJobScheduleId = #CRMJobScheduleId# AND Comment IS NULL
