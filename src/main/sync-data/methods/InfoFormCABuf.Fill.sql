INSERT INTO InfoFormCABuf (CRMJobScheduleId, ClientAddressId) SELECT CRMJobScheduleId, ClientAddressId FROM CRMJobSchedule WHERE CRMJobScheduleId = #CRMJobScheduleId#
