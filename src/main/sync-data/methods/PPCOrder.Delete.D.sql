DELETE FROM PPCOrderLine
WHERE OrderNumber = #OrderNumber# AND EXISTS (SELECT 1 FROM PPCOrder WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0);
DELETE FROM PPCOrderOption
WHERE OrderNumber = #OrderNumber# AND EXISTS (SELECT 1 FROM PPCOrder WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0);
DELETE FROM PPCOrder
WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0
