SELECT MessageId, Subject, Body, SendDate, IsRead
FROM Message
WHERE IFNULL(#OnlyNew#, 0) = 0 OR IsRead = 0
ORDER BY SendDate DESC
