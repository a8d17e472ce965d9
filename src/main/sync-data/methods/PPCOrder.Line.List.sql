SELECT l.OrderNumber, l.LineNumber, l.WareId, w.WareName, l.UnitId, l.UnitId AS UnitName, CAST(l.Quantity AS INTEGER) AS Quantity,
  l.GrossPrice, l.Quantity * l.GrossPrice AS GrossCost, NULL AS RowEditor
FROM PPCOrderLine l
LEFT JOIN Ware w ON w.WareId = l.WareId
WHERE l.OrderNumber = #OrderNumber#
  AND (IFNULL(#WareGroup#, 0) = 0 OR l.WareId IN (SELECT WareId FROM WareGroupWare WHERE WareGroup = #WareGroup#))
ORDER BY l.LineNumber
