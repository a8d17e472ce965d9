INSERT OR REPLACE INTO WorkReportStock (CRMJobScheduleId, WareId, StockQuantity)
VALUES (#CRMJobScheduleId#, #WareId#, #InfoValue#)
