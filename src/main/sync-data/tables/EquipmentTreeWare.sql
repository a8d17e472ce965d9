INSERT INTO EquipmentTreeWare (TreeId, WareId) VALUES (18002, 3003);
INSERT INTO EquipmentTreeWare (TreeId, WareId) VALUES (18003, 18001);
INSERT INTO EquipmentTreeWare (TreeId, WareId) VALUES (18004, 18002);
