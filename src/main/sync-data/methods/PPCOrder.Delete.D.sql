DELETE FROM PPCOrder
WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0
