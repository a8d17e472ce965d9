INSERT INTO Message (MessageId, Subject, Body, SendDate, IsRead, ReadDate) VALUES (1, 'Добро пожаловать', 'Данные на устройстве загружены с сервера.', '2026-12-01 09:00:00', 0, NULL);
