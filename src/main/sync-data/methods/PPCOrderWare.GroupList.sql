SELECT 0 AS WareGroup, 'Все товары' AS WareGroupName
