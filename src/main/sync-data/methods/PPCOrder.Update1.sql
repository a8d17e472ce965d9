UPDATE PPCOrder
SET WareHouseId = #WareHouseId#, ActionDate = #ActionDate#, EditId = #EditId#
WHERE OrderNumber = #OrderNumber# AND IsReadOnly = 0
