DELETE FROM PPCOrderLine
WHERE OrderNumber = #OrderNumber# AND NOT EXISTS (SELECT 1 FROM PPCOrder WHERE OrderNumber = #OrderNumber#)
