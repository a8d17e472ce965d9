INSERT INTO MonCABuf (ClientAddressId) SELECT ClientAddressId FROM CRMJobSchedule WHERE CRMJobScheduleId = #CRMJobScheduleId#
