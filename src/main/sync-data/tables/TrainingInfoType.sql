INSERT INTO TrainingInfoType (InfoTypeId, InfoTypeName, GroupId, GroupName) VALUES (15401, 'Приветствие и знакомство', 15400, 'Визит');
INSERT INTO TrainingInfoType (InfoTypeId, InfoTypeName, GroupId, GroupName) VALUES (15402, 'Проверка остатков', 15400, 'Визит');
