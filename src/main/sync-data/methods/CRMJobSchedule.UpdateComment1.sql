UPDATE CRMJobSchedule SET PlanComment = #Comment# WHERE CRMJobScheduleId = #CRMJobScheduleId# AND PersonId = #PersonId#
