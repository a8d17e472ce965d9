INSERT OR REPLACE INTO CRMJobScheduleWareQA (CRMJobScheduleId, WareId, ProductionDate, InterCompanyId, ExpirationDate, Quantity)
VALUES (#CRMJobScheduleId#, #WareId#, #ProductionDate#, #InterCompanyId#, #ExpirationDate#, #Quantity#)
