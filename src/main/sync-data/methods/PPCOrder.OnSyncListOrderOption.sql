SELECT p.OrderNumber, p.OptionId, p.Value, p.IsChecked
FROM PPCOrderOption p
JOIN PPCOrder o ON o.OrderNumber = p.OrderNumber
WHERE o.OnSyncStatus = 1 AND o.IsReadOnly = 0 AND (#OrderNumber# IS NULL OR o.OrderNumber = #OrderNumber#)
