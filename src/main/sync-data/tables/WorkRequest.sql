INSERT INTO WorkRequest (WorkRequestId, WorkRequestName) VALUES (15501, 'Мерчандайзинг полки');
INSERT INTO WorkRequest (WorkRequestId, WorkRequestName) VALUES (15502, 'Проверка холодильного оборудования');
