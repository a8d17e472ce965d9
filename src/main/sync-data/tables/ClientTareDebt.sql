INSERT INTO ClientTareDebt (ClientAddressId, TareName, Quantity, Summ) VALUES (2001, 'Ящик пластиковый', 12, 1800.00);
INSERT INTO ClientTareDebt (ClientAddressId, TareName, Quantity, Summ) VALUES (2002, 'Кега 30 л', 2, 6000.00);
