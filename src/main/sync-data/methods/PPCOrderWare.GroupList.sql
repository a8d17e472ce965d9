SELECT 0 AS WareGroup, 'Все товары' AS WareGroupName
UNION ALL
SELECT WareGroup, WareGroupName FROM WareGroup
