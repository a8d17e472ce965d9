INSERT INTO CRMSalesQuantity (PersonId, WorkDate, CntOrd, CntV) VALUES (1001, '2026-12-16 00:00:00', 3, 2);
INSERT INTO CRMSalesQuantity (PersonId, WorkDate, CntOrd, CntV) VALUES (1005, '2026-12-16 00:00:00', 1, 1);
INSERT INTO CRMSalesQuantity (PersonId, WorkDate, CntOrd, CntV) VALUES (1001, '2026-12-17 00:00:00', 2, 2);
