SELECT l.OrderNumber, l.LineNumber, l.WareId, l.UnitId, l.Quantity, l.GrossPrice
FROM PPCOrderLine l
JOIN PPCOrder o ON o.OrderNumber = l.OrderNumber
WHERE o.OnSyncStatus = 1 AND o.IsReadOnly = 0 AND (#OrderNumber# IS NULL OR o.OrderNumber = #OrderNumber#)
