SELECT Comment FROM CRMJobSchedule WHERE CRMJobScheduleId = #CRMJobScheduleId#
