INSERT INTO ClientAddressRLP (ClientAddressId, PeriodId, PeriodName, WareId, PlanQty, FactQty) VALUES (2002, 15101, 'Ноябрь 2026', 3001, 120, 96);
INSERT INTO ClientAddressRLP (ClientAddressId, PeriodId, PeriodName, WareId, PlanQty, FactQty) VALUES (2002, 15101, 'Ноябрь 2026', 3002, 40, 44);
INSERT INTO ClientAddressRLP (ClientAddressId, PeriodId, PeriodName, WareId, PlanQty, FactQty) VALUES (2002, 15102, 'Декабрь 2026', 3001, 150, 30);
