SELECT c.ClientAddressId, c.ClientAddressName, c.Address, COUNT(e.CRMEquipOrderId) AS EquipOrderCount
FROM ClientAddress c
JOIN CRMEquipOrder e ON e.ClientAddressId = c.ClientAddressId
GROUP BY c.ClientAddressId, c.ClientAddressName, c.Address
ORDER BY c.ClientAddressName
