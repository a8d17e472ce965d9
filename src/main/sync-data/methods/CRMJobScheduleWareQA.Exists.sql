SELECT COUNT(*) AS IsExists FROM CRMJobScheduleWareQA
WHERE CRMJobScheduleId = #CRMJobScheduleId# AND WareId = #WareId# AND ProductionDate = #ProductionDate# AND InterCompanyId = #InterCompanyId#
