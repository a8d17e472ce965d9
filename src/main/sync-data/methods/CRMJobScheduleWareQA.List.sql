SELECT q.CRMJobScheduleId, CAST(q.WareId AS TEXT) AS WareId, w.WareName, q.ProductionDate, q.ExpirationDate,
  CAST(q.InterCompanyId AS TEXT) AS InterCompanyId, i.InterCompanyName, q.Quantity,
  CAST(s.ClientAddressId AS TEXT) AS ClientAddressId, s.PlanDate, s.CRMJobId,
  0 AS IsSelected, NULL AS RowEditor, 'Анкета' AS IsAuditIconLayout
FROM CRMJobScheduleWareQA q
JOIN CRMJobSchedule s ON s.CRMJobScheduleId = q.CRMJobScheduleId
LEFT JOIN Ware w ON w.WareId = q.WareId
LEFT JOIN InterCompany i ON i.InterCompanyId = q.InterCompanyId
WHERE q.CRMJobScheduleId = #CRMJobScheduleId#
ORDER BY w.WareName, q.ProductionDate
