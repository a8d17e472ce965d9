SELECT COUNT(*) AS LineCount, IFNULL(SUM(Quantity), 0) AS QuantityTotal, IFNULL(SUM(Quantity * GrossPrice), 0) AS SummTotal
FROM PPCOrderLine
WHERE OrderNumber = #OrderNumber#
