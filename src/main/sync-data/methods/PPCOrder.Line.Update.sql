UPDATE PPCOrderLine
SET UnitId = #UnitId#, Quantity = #Quantity#, GrossPrice = #GrossPrice#
WHERE OrderNumber = #OrderNumber# AND LineNumber = #LineNumber#
  AND EXISTS (SELECT 1 FROM PPCOrder WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0)
