INSERT OR REPLACE INTO WorkReportInfoQA (CRMJobScheduleId, WareId, ProductionDate, InterCompanyId, InfoTypeId, InfoValue, SubInfoType, CntPhoto)
SELECT #CRMJobScheduleId#, #WareId#, #ProductionDate#, #InterCompanyId#, #InfoTypeId#, COALESCE(#InfoValue#, MAX(q.InfoValue)), #SubInfoType#,
  COALESCE(MAX(q.CntPhoto), 0) + COALESCE(#IncCntPhoto#, 0)
FROM (SELECT 1) one
LEFT JOIN WorkReportInfoQA q ON q.CRMJobScheduleId = #CRMJobScheduleId# AND q.WareId = #WareId# AND q.ProductionDate = #ProductionDate#
  AND q.InterCompanyId = #InterCompanyId# AND q.InfoTypeId = #InfoTypeId#
