UPDATE InfoFormRow SET InfoValue = #InfoValue#
WHERE CRMJobScheduleId = #CRMJobScheduleId# AND InfoTypeId = #InfoTypeId# AND ColumnNumber = IFNULL(#ColumnNumber#, 1)
