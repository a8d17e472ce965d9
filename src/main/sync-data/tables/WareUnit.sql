INSERT INTO WareUnit (WareId, UnitId, UnitName, Factor) VALUES (3001, 'шт', 'шт', 1);
INSERT INTO WareUnit (WareId, UnitId, UnitName, Factor) VALUES (3001, 'уп', 'уп. (12 шт)', 12);
INSERT INTO WareUnit (WareId, UnitId, UnitName, Factor) VALUES (3002, 'шт', 'шт', 1);
INSERT INTO WareUnit (WareId, UnitId, UnitName, Factor) VALUES (3002, 'уп', 'уп. (6 шт)', 6);
