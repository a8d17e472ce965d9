INSERT INTO InfoFormRow (CRMJobScheduleId, InfoTypeId, ColumnNumber, InfoValue)
VALUES (#CRMJobScheduleId#, #InfoTypeId#, #ColumnNumber#, #InfoValue#)
