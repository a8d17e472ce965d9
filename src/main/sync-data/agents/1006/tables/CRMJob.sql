INSERT INTO CRMJob (CRMJobId, CRMJobName) VALUES (12001, 'Совместный визит');
INSERT INTO CRMJob (CRMJobId, CRMJobName) VALUES (12002, 'Аудит точки');
