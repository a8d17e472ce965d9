INSERT INTO CRMJobScheduleWareQA (CRMJobScheduleId, WareId, ProductionDate, InterCompanyId, ExpirationDate, Quantity) VALUES (13001, 3001, '2026-11-20T00:00:00', 13001, '2027-11-20T00:00:00', 12);
