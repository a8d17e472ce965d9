UPDATE InfoFormRow SET InfoValue = #InfoValue# WHERE CRMJobScheduleId = #CRMJobScheduleId# AND InfoTypeId = #InfoTypeId#
