SELECT CompleteStatus, StatusName FROM CRMJobScheduleStatus ORDER BY StatusName
