INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('SalesVolume', 'Объём продаж', 'Продажи по торговым точкам за период', 1);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('Debts', 'Задолженность', 'Долги торговых точек на сегодня', 2);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('SalesDistr', 'Дистрибуция', 'Товары: сколько точек их купили и сколько литров', 3);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('CashSumm', 'Инкассация', 'Деньги, полученные на визитах', 4);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('Advance', 'Авансы', 'Предоплата торговых точек', 5);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('TareDebt', 'Долг по таре', 'Возвратная тара у торговых точек', 6);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('BalancePrint', 'Задолженность на принтер', 'Печать на принтере PCL по Bluetooth', 7);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('BalancePrintFx', 'Задолженность на матричный принтер', 'Печать на принтере Epson FX по Bluetooth', 8);
INSERT INTO Report (ReportId, ReportName, Description, ViewOrder) VALUES ('SyncSessions', 'Сеансы синхронизации', 'Синхронизации агентов и их итоги', 9);
