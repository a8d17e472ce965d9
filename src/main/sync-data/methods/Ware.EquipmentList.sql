WITH RECURSIVE sub(TreeId) AS (SELECT #TreeId# UNION SELECT e.TreeId FROM EquipmentTree e JOIN sub ON e.OwnerId = sub.TreeId)
SELECT DISTINCT w.WareId, w.WareName, w.WareCode
FROM Ware w
JOIN EquipmentTreeWare t ON t.WareId = w.WareId
WHERE (IFNULL(#UseTree#, 1) = 0 OR t.TreeId IN (SELECT TreeId FROM sub))
  AND (IFNULL(#WareFilter#, '') = '' OR w.WareName LIKE '%' || #WareFilter# || '%')
ORDER BY w.WareName
