SELECT 'Агент' AS Name, PersonName AS Value FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Дата', strftime('%d.%m.%Y %H:%M', SessionDate) FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Режим', SessionMode FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Результат', Status FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Ошибка', ErrorInfo FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Принято, байт', IncomingBytes FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Отправлено, байт', OutgoingBytes FROM SyncSession WHERE SessionId = #SessionId#
