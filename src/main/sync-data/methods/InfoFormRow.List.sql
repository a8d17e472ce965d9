SELECT t.InfoTypeId, #CRMJobScheduleId# AS CRMJobScheduleId, #ColumnNumber# AS ColumnNumber, t.RowName,
  CASE t.GeoField WHEN 'Latitude' THEN g.Latitude WHEN 'Longitude' THEN g.Longitude ELSE r.InfoValue END AS InfoValue,
  t.IsValued, t.IsRequired, t.Length, t.Scale, t.PackageId, t.PackageName, t.FacingQuantity, 0 AS ExtendedStyle, t.GeoField
FROM InfoType t
LEFT JOIN InfoFormRow r ON r.CRMJobScheduleId = #CRMJobScheduleId# AND r.InfoTypeId = t.InfoTypeId AND r.ColumnNumber = #ColumnNumber#
LEFT JOIN ClientAddressGeoLocation g ON g.ClientAddressId = #ClientAddressId#
WHERE t.FormNumber = #FormNumber#
ORDER BY CASE WHEN #SortByPlanogramm# = 1 THEN t.PackageId END, t.LineOrder
