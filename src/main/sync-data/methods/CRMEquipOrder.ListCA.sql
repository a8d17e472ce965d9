SELECT e.CRMEquipOrderId, e.CRMEquipOrderType, e.CRMEquipOrderStatusId, e.ClientAddressId, e.ActionDate,
  CASE e.CRMEquipOrderType WHEN 1 THEN 'Ремонт' WHEN 2 THEN 'Установка' WHEN 4 THEN 'Снятие' WHEN 5 THEN 'Перемещение'
    WHEN 6 THEN 'Изменение данных' WHEN 8 THEN 'Найденное' END AS CRMEquipOrderTypeName,
  w.WareName, e.FACode, e.StatusName
FROM CRMEquipOrder e
LEFT JOIN Ware w ON w.WareId = e.WareId
WHERE e.ClientAddressId = #ClientAddressId#
ORDER BY e.ActionDate, e.CRMEquipOrderId
