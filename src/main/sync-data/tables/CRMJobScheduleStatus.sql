INSERT INTO CRMJobScheduleStatus (CompleteStatus, StatusName) VALUES ('New', 'Запланирован');
INSERT INTO CRMJobScheduleStatus (CompleteStatus, StatusName) VALUES ('Completed', 'Выполнен');
INSERT INTO CRMJobScheduleStatus (CompleteStatus, StatusName) VALUES ('Canceled', 'Отменён');
