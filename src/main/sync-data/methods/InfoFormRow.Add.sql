INSERT INTO InfoFormRow (CRMJobScheduleId, InfoTypeId, ColumnNumber, InfoValue)
VALUES (#CRMJobScheduleId#, #InfoTypeId#, IFNULL(#ColumnNumber#, 1), #InfoValue#)
