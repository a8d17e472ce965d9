INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('SalesVolume', 'Объём продаж', 'Продажи по торговым точкам за период', 1);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('Debts', 'Задолженность', 'Долги торговых точек на сегодня', 2);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('SyncSessions', 'Сеансы синхронизации', 'Синхронизации агентов и их итоги', 3);
