SELECT IFNULL(SUM(Quantity * GrossPrice), 0) AS OrderSumm
FROM PPCOrderLine
WHERE OrderNumber = #OrderNumber#
