INSERT INTO EquipProblem (EquipProblemId, EquipProblemName) VALUES (18001, 'Не охлаждает');
INSERT INTO EquipProblem (EquipProblemId, EquipProblemName) VALUES (18002, 'Не горит подсветка');
INSERT INTO EquipProblem (EquipProblemId, EquipProblemName) VALUES (18003, 'Шумит компрессор');
