UPDATE PPCOrder
SET OrderSum = (SELECT IFNULL(SUM(Quantity * GrossPrice), 0) FROM PPCOrderLine WHERE OrderNumber = #OrderNumber#)
WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0
