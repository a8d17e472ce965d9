SELECT COUNT(*) AS EmptySubInfoTypes FROM WorkReportInfoQA
WHERE CRMJobScheduleId = #CRMJobScheduleId# AND InfoValue = 1 AND SubInfoType IS NULL
  AND (#WareId# IS NULL OR (WareId = #WareId# AND ProductionDate = #ProductionDate# AND InterCompanyId = #InterCompanyId#))
