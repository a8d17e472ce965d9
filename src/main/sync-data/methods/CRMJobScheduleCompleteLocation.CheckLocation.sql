SELECT CASE WHEN EXISTS (SELECT 1 FROM CRMJobScheduleCompleteLocation WHERE CRMJobScheduleId = #CRMJobScheduleId#) THEN 0 ELSE 1 END AS IsRequired
