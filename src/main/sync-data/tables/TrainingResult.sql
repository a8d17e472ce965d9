INSERT INTO TrainingResult (ClientAddressId, InfoTypeId, InfoValue) VALUES (2001, 15401, 1);
INSERT INTO TrainingResult (ClientAddressId, InfoTypeId, InfoValue) VALUES (2002, 15401, 1);
INSERT INTO TrainingResult (ClientAddressId, InfoTypeId, InfoValue) VALUES (2001, 15402, 0);
INSERT INTO TrainingResult (ClientAddressId, InfoTypeId, InfoValue) VALUES (2002, 15402, 1);
