SELECT l.OrderNumber, l.LineNumber, l.WareId, w.WareName, l.UnitId, u.UnitName, CAST(l.Quantity AS INTEGER) AS Quantity,
  l.GrossPrice, l.Quantity * l.GrossPrice AS GrossCost, NULL AS QuantitySKU,
  (SELECT CAST(p.Quantity AS INTEGER) FROM PPCOrderLine p JOIN PPCOrder po ON po.OrderNumber = p.OrderNumber
   WHERE po.ClientAddressId = o.ClientAddressId AND p.OrderNumber <> l.OrderNumber AND p.WareId = l.WareId AND p.UnitId = l.UnitId
   ORDER BY po.OrderDate DESC LIMIT 1) AS QuantityQ
FROM PPCOrderLine l
JOIN PPCOrder o ON o.OrderNumber = l.OrderNumber
LEFT JOIN Ware w ON w.WareId = l.WareId
LEFT JOIN WareUnit u ON u.WareId = l.WareId AND u.UnitId = l.UnitId
WHERE l.OrderNumber = #OrderNumber#
  AND (IFNULL(#WareGroup#, 0) = 0 OR l.WareId IN (SELECT WareId FROM WareGroupWare WHERE WareGroup = #WareGroup#))
ORDER BY l.LineNumber
