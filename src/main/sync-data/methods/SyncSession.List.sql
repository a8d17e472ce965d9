SELECT SessionId, PersonName, SessionDate, CASE SessionMode WHEN 'Short' THEN 'Краткая' WHEN 'Standard' THEN 'Стандартная' WHEN 'Full' THEN 'Полная' WHEN 'Copy' THEN 'Копия' WHEN 'WOnly' THEN 'Только отправка' ELSE SessionMode END AS SessionMode, Status
FROM SyncSession
ORDER BY SessionDate DESC
