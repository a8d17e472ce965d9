SELECT l.LineNumber, w.WareName, l.UnitId, l.Quantity, l.GrossPrice, l.Quantity * l.GrossPrice AS Summ
FROM PPCOrderLine l
LEFT JOIN Ware w ON w.WareId = l.WareId
WHERE l.OrderNumber = #OrderNumber#
ORDER BY l.LineNumber
