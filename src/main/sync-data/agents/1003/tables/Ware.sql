INSERT INTO Ware (WareId, WareCode, WareName, Unit, Price, Balance) VALUES (3001, 'W-001', 'Вода питьевая 0,5 л', 'шт', 35.00, 240);
INSERT INTO Ware (WareId, WareCode, WareName, Unit, Price, Balance) VALUES (3002, 'W-002', 'Сок яблочный 1 л', 'шт', 110.00, 96);
INSERT INTO Ware (WareId, WareCode, WareName, Unit, Price, Balance) VALUES (3003, 'W-003', 'Холодильная витрина', 'шт', 0.00, 4);
INSERT INTO Ware (WareId, WareCode, WareName, Unit, Price, Balance) VALUES (18001, 'E-001', 'Холодильный шкаф', 'шт', 0.00, 2);
INSERT INTO Ware (WareId, WareCode, WareName, Unit, Price, Balance) VALUES (18002, 'E-002', 'Кофемашина', 'шт', 0.00, 1);
