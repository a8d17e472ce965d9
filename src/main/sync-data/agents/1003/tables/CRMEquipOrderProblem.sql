INSERT INTO CRMEquipOrderProblem (FACode, WareId, ActionDate, EquipProblemId, Comment) VALUES ('FA-0153', 3003, '2026-12-03 00:00:00', 18001, NULL);
