SELECT CAST(t.InfoTypeId AS TEXT) AS InfoTypeId, t.InfoTypeName, COALESCE(q.InfoValue, 0) AS InfoValue, q.SubInfoType, s.SubInfoTypeName AS SubInfoTypeName2,
  COALESCE(q.CntPhoto, 0) AS CntPhoto, 0 AS IsValued,
  w.CRMJobScheduleId, CAST(v.ClientAddressId AS TEXT) AS ClientAddressId, CAST(w.WareId AS TEXT) AS WareId, w.ProductionDate,
  CAST(w.InterCompanyId AS TEXT) AS InterCompanyId, v.PlanDate, CAST(v.CRMJobId AS TEXT) AS CRMJobId
FROM InfoTypeQA t
JOIN CRMJobScheduleWareQA w ON w.CRMJobScheduleId = #CRMJobScheduleId# AND w.WareId = #WareId#
  AND w.ProductionDate = #ProductionDate# AND w.InterCompanyId = #InterCompanyId#
JOIN CRMJobSchedule v ON v.CRMJobScheduleId = w.CRMJobScheduleId
LEFT JOIN WorkReportInfoQA q ON q.InfoTypeId = t.InfoTypeId AND q.CRMJobScheduleId = #CRMJobScheduleId# AND q.WareId = #WareId#
  AND q.ProductionDate = #ProductionDate# AND q.InterCompanyId = #InterCompanyId#
LEFT JOIN SubInfoTypeQA s ON s.SubInfoType = q.SubInfoType
WHERE t.PageId = #PageId#
ORDER BY t.ViewOrder
