SELECT o.OrderNumber, o.OrderDate, o.ClientAddressId, c.ClientAddressName, o.OrderSum, o.IsReadOnly, o.OnSyncStatus
FROM PPCOrder o
LEFT JOIN ClientAddress c ON c.ClientAddressId = o.ClientAddressId
WHERE o.ClientAddressId = #ClientAddressId#
ORDER BY o.OrderDate DESC
