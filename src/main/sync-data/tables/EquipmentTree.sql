INSERT INTO EquipmentTree (TreeId, OwnerId, TreeName) VALUES (18001, NULL, 'Холодильное оборудование');
INSERT INTO EquipmentTree (TreeId, OwnerId, TreeName) VALUES (18002, 18001, 'Витрины');
INSERT INTO EquipmentTree (TreeId, OwnerId, TreeName) VALUES (18003, 18001, 'Шкафы');
INSERT INTO EquipmentTree (TreeId, OwnerId, TreeName) VALUES (18004, NULL, 'Кофейное оборудование');
