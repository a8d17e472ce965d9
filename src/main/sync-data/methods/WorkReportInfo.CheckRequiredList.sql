SELECT f.FormName, t.RowName AS InfoTypeName
FROM InfoForm f
JOIN InfoType t ON t.FormNumber = f.FormNumber AND t.IsRequired = 1
WHERE f.IsRequired = 1 AND NOT EXISTS (SELECT 1 FROM InfoFormRow r
  WHERE r.CRMJobScheduleId = #CRMJobScheduleId# AND r.InfoTypeId = t.InfoTypeId AND COALESCE(r.InfoValue, '') <> '')
ORDER BY f.FormNumber, t.LineOrder
