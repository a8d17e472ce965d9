SELECT l.OrderNumber, l.LineNumber, l.WareId, w.WareName, l.UnitId, l.UnitId AS UnitName, l.Quantity,
  l.GrossPrice, l.Quantity * l.GrossPrice AS GrossCost
FROM PPCOrderLine l
LEFT JOIN Ware w ON w.WareId = l.WareId
WHERE l.OrderNumber = #OrderNumber#
ORDER BY l.LineNumber
