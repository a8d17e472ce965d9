SELECT e.CRMEquipOrderId, e.ActionDate, c.ClientAddressName, w.WareName, e.FACode, e.StatusName
FROM CRMEquipOrder e
LEFT JOIN ClientAddress c ON c.ClientAddressId = e.ClientAddressId
LEFT JOIN Ware w ON w.WareId = e.WareId
ORDER BY e.ActionDate
