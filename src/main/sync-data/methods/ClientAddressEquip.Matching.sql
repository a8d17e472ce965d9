SELECT #ClientAddressId# AS ClientAddressId, e.WareId, w.WareName, e.FACode, e.SerialNumber, c.ClientAddressName AS SourceName, 1 AS Quantity,
  CASE WHEN EXISTS (SELECT 1 FROM WorkReportEquip r WHERE r.ClientAddressId = #ClientAddressId# AND r.FACode = e.FACode) THEN 1 ELSE 0 END AS Linked
FROM ClientAddressEquip e
LEFT JOIN Ware w ON w.WareId = e.WareId
LEFT JOIN ClientAddress c ON c.ClientAddressId = e.ClientAddressId
WHERE e.ClientAddressId <> #ClientAddressId#
ORDER BY e.FACode
