INSERT INTO WorkReportInfo (CRMJobScheduleId, ClientAddressId) SELECT CRMJobScheduleId, ClientAddressId FROM CRMJobSchedule WHERE CRMJobScheduleId = #CRMJobScheduleId#
