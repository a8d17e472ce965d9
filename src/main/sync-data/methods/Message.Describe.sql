SELECT MessageId, Subject, Body, SendDate
FROM Message
WHERE MessageId = #MessageId#
