UPDATE CRMJobSchedule SET Comment = #Comment# WHERE CRMJobScheduleId = #CRMJobScheduleId#
