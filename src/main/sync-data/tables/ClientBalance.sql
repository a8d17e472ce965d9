INSERT INTO ClientBalance (ClientAddressId, Debt, OverdueDebt, CreditLimit, Advance, LastPayDate) VALUES (2001, 15400.00, 3200.00, 50000.00, 0, '2026-12-10T00:00:00');
INSERT INTO ClientBalance (ClientAddressId, Debt, OverdueDebt, CreditLimit, Advance, LastPayDate) VALUES (2002, 0, 0, 20000.00, 2500.00, '2026-12-14T00:00:00');
INSERT INTO ClientBalance (ClientAddressId, Debt, OverdueDebt, CreditLimit, Advance, LastPayDate) VALUES (2003, 800.00, 800.00, 5000.00, 0, '2026-11-20T00:00:00');
