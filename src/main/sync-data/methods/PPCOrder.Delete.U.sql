DELETE FROM PPCOrderLine
WHERE OrderNumber NOT IN (SELECT OrderNumber FROM PPCOrder);
DELETE FROM PPCOrderOption
WHERE OrderNumber NOT IN (SELECT OrderNumber FROM PPCOrder)
