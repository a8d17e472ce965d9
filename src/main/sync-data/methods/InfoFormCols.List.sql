SELECT t.InfoTypeId, #CRMJobScheduleId# AS CRMJobScheduleId, c.ColumnNumber, c.ColumnName, r.InfoValue,
  t.IsValued, t.IsRequired, t.Length, t.Scale, NULL AS Type_Object, NULL AS VirtualField
FROM InfoType t
JOIN InfoFormColumn c ON c.FormNumber = t.FormNumber
LEFT JOIN InfoFormRow r ON r.CRMJobScheduleId = #CRMJobScheduleId# AND r.InfoTypeId = t.InfoTypeId AND r.ColumnNumber = c.ColumnNumber
WHERE t.InfoTypeId = #InfoTypeId#
ORDER BY c.ColumnNumber
