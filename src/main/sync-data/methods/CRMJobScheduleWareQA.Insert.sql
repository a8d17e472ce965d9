INSERT INTO CRMJobScheduleWareQA (CRMJobScheduleId, WareId, ProductionDate, InterCompanyId, ExpirationDate, Quantity)
VALUES (#CRMJobScheduleId#, #WareId#, #ProductionDate#, #InterCompanyId#, #ExpirationDate#, #Quantity#)
