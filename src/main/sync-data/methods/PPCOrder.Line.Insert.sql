INSERT INTO PPCOrderLine (OrderNumber, LineNumber, WareId, UnitId, Quantity, GrossPrice)
SELECT #OrderNumber#, (SELECT IFNULL(MAX(LineNumber), 0) + 1 FROM PPCOrderLine WHERE OrderNumber = #OrderNumber#),
  WareId, #UnitId#, #Quantity#, GrossPrice
FROM PPCOrderWare
WHERE WareId = #WareId#
