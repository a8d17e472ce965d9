SELECT l.OrderNumber, l.LineNumber, l.WareId, l.UnitId, u.UnitName, CAST(l.Quantity AS INTEGER) AS Quantity, l.GrossPrice,
  l.Quantity * l.GrossPrice AS GrossCost, NULL AS QuantitySKU
FROM PPCOrderLine l
LEFT JOIN WareUnit u ON u.WareId = l.WareId AND u.UnitId = l.UnitId
WHERE l.OrderNumber = #OrderNumber# AND l.LineNumber = #LineNumber#
