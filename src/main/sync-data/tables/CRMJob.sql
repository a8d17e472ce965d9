INSERT INTO CRMJob (CRMJobId, CRMJobName, IsDefault) VALUES (11001, 'Визит с заказом', 1);
INSERT INTO CRMJob (CRMJobId, CRMJobName, IsDefault) VALUES (11002, 'Мерчандайзинг', 0);
