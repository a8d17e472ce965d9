INSERT INTO CRMJob (CRMJobId, CRMJobName) VALUES (13001, 'Аудит качества');
INSERT INTO CRMJob (CRMJobId, CRMJobName) VALUES (13002, 'Повторный аудит');
