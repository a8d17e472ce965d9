SELECT IFNULL(SUM(CASE WHEN OnSyncStatus = 1 THEN 1 ELSE 0 END), 0) AS SchedOrdCount,
IFNULL(SUM(CASE WHEN date(OrderDate) = date('now', 'localtime') THEN 1 ELSE 0 END), 0) AS DayOrdCount
FROM PPCOrder
