INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('ru', 'dbr_SVSyncSession_PersonInfoLabel', 'Заказов за день: %1$s, визитов: %2$s');
INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('ru', 'sync_preferences_not_found', 'Настройки на сервере не найдены');
INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('ru', 'sync_settings_not_found', 'Настройки не найдены');
INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('en', 'sync_FormCaption', 'Synchronization');
INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('en', 'sync_StartSynchronization', 'Start');
INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('en', 'sync_StopSession', 'Stop');
INSERT INTO FormElementLocale (UserLocale, StringId, Text) VALUES ('en', 'sync_selectSyncMode', 'Mode');
