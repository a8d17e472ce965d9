SELECT 'CRMJobSchedule.CheckDuration' AS CheckMethod
