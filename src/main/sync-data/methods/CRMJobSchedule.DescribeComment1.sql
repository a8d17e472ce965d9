SELECT PlanComment AS Comment FROM CRMJobSchedule WHERE CRMJobScheduleId = #CRMJobScheduleId# AND PersonId = #PersonId#
