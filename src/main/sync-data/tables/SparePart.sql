INSERT INTO SparePart (SparePartId, SparePartCode, SparePartName, Unit, Quantity) VALUES (5001, 'SP-11', 'Компрессор', 'шт', 1);
INSERT INTO SparePart (SparePartId, SparePartCode, SparePartName, Unit, Quantity) VALUES (5002, 'SP-24', 'Термостат', 'шт', 3);
INSERT INTO SparePart (SparePartId, SparePartCode, SparePartName, Unit, Quantity) VALUES (5003, 'SP-31', 'Лампа подсветки', 'шт', 6);
