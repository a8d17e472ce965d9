UPDATE CRMJobScheduleWareQA SET ExpirationDate = #ExpirationDate#, Quantity = #Quantity#
WHERE CRMJobScheduleId = #CRMJobScheduleId# AND WareId = #WareId# AND ProductionDate = #ProductionDate# AND InterCompanyId = #InterCompanyId#
