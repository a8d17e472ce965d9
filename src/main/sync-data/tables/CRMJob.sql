INSERT INTO CRMJob (CRMJobId, CRMJobName, IsDefault) VALUES (11001, 'Визит с заказом', 1);
INSERT INTO CRMJob (CRMJobId, CRMJobName, IsDefault) VALUES (11002, 'Мерчандайзинг', 0);
INSERT INTO CRMJob (CRMJobId, CRMJobName) VALUES (13001, 'Аудит качества');
INSERT INTO CRMJob (CRMJobId, CRMJobName) VALUES (13002, 'Повторный аудит');
