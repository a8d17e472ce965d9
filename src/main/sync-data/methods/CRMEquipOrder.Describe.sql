SELECT NULL AS CRMEquipOrderId, #CRMEquipOrderType# AS CRMEquipOrderType, c.ClientAddressId, c.ClientAddressName,
  date('now', 'localtime') AS ActionDate, CAST(IFNULL(#WareId#, 0) AS TEXT) AS WareId, w.WareName, IFNULL(#FACode#, '') AS FACode,
  #SerialNumber# AS SerialNumber, #LeaseContractNumber# AS LeaseContractNumber, NULL AS NewFACode, NULL AS NewSerialNumber,
  NULL AS NewLeaseContractNumber, 0 AS ReplaceEquipWareHouse, NULL AS NewClientAddressId, NULL AS NewClientAddressName,
  'Entered' AS SystemCRMEqOrderStatusId, 'Введена' AS CRMEquipOrderStatusName, NULL AS Comment, #PersonId# AS PersonId, NULL AS BarCode
FROM ClientAddress c
LEFT JOIN Ware w ON w.WareId = #WareId#
WHERE c.ClientAddressId = #ClientAddressId# AND IFNULL(#ForCreateOrder#, 0) = 1
UNION ALL
SELECT e.CRMEquipOrderId, e.CRMEquipOrderType, e.ClientAddressId, c.ClientAddressName, e.ActionDate, CAST(e.WareId AS TEXT), w.WareName,
  e.FACode, e.SerialNumber, e.LeaseContractNumber, e.NewFACode, e.NewSerialNumber, e.NewLeaseContractNumber,
  0, e.NewClientAddressId, n.ClientAddressName, e.SystemCRMEqOrderStatusId, e.StatusName, e.Comment, e.PersonId, e.BarCode
FROM CRMEquipOrder e
LEFT JOIN ClientAddress c ON c.ClientAddressId = e.ClientAddressId
LEFT JOIN ClientAddress n ON n.ClientAddressId = e.NewClientAddressId
LEFT JOIN Ware w ON w.WareId = e.WareId
WHERE e.CRMEquipOrderId = #CRMEquipOrderId# AND IFNULL(#ForCreateOrder#, 0) <> 1
