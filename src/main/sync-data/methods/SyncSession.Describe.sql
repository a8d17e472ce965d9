SELECT 'Агент' AS Name, PersonName AS Value FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Дата', strftime('%d.%m.%Y %H:%M', SessionDate) FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Режим', CASE SessionMode WHEN 'Short' THEN 'Краткая' WHEN 'Standard' THEN 'Стандартная' WHEN 'Full' THEN 'Полная' WHEN 'Copy' THEN 'Копия' WHEN 'WOnly' THEN 'Только отправка' ELSE SessionMode END FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Результат', Status FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Ошибка', ErrorInfo FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Принято, байт', IncomingBytes FROM SyncSession WHERE SessionId = #SessionId#
UNION ALL SELECT 'Отправлено, байт', OutgoingBytes FROM SyncSession WHERE SessionId = #SessionId#
