SELECT TreeId, OwnerId, TreeName FROM EquipmentTree ORDER BY TreeId
