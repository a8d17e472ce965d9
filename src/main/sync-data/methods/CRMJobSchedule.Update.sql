UPDATE CRMJobSchedule SET CompleteStatus = COALESCE(#CompleteStatus#, CompleteStatus) WHERE CRMJobScheduleId = #CRMJobScheduleId#
