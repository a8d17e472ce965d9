SELECT MAX(LineNumber) AS LineNumber
FROM PPCOrderLine
WHERE OrderNumber = #OrderNumber#
