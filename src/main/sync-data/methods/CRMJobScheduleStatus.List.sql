SELECT CompleteStatus, StatusName FROM CRMJobScheduleStatus ORDER BY rowid
