INSERT INTO InfoFormRow (CRMJobScheduleId, InfoTypeId, InfoValue) VALUES (#CRMJobScheduleId#, #InfoTypeId#, #InfoValue#)
