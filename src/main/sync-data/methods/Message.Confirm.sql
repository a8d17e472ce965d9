UPDATE Message
SET IsRead = 1, ReadDate = datetime('now', 'localtime')
WHERE MessageId = #MessageId# AND IsRead = 0
