SELECT CASE WHEN #CompleteStatus# = 'Completed' AND #Duration# IS NULL THEN 0 ELSE 1 END AS IsValid, 'dbr_Schedule_NeedDuration' AS Message
