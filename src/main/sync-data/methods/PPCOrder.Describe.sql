SELECT o.OrderNumber, o.OrderDate, o.ClientAddressId, c.ClientAddressName, o.WareHouseId, w.WareHouseName,
  o.ActionDate, o.OrderSum AS OrderSumm, o.IsReadOnly,
  CASE o.OnSyncStatus WHEN 0 THEN 'Не отправлен' ELSE 'Отправлен' END AS StatusName
FROM PPCOrder o
LEFT JOIN ClientAddress c ON c.ClientAddressId = o.ClientAddressId
LEFT JOIN WareHouse w ON w.WareHouseId = o.WareHouseId
WHERE o.OrderNumber = #OrderNumber#
