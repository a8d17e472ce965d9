SELECT t.InfoTypeId, t.InfoTypeName, COALESCE(q.InfoValue, 0) AS InfoValue, q.SubInfoType, s.SubInfoTypeName AS SubInfoTypeName2,
  COALESCE(q.CntPhoto, 0) AS CntPhoto, 0 AS IsValued
FROM InfoTypeQA t
LEFT JOIN WorkReportInfoQA q ON q.InfoTypeId = t.InfoTypeId AND q.CRMJobScheduleId = #CRMJobScheduleId# AND q.WareId = #WareId#
  AND q.ProductionDate = #ProductionDate# AND q.InterCompanyId = #InterCompanyId#
LEFT JOIN SubInfoTypeQA s ON s.SubInfoType = q.SubInfoType
WHERE t.PageId = #PageId#
ORDER BY t.ViewOrder
