SELECT v.WareId, w.WareName, SUM(v.Quantity) AS Quantity, SUM(v.Volume) AS Volume, SUM(v.Summ) AS Summ
FROM CRMSalesVolume v
LEFT JOIN Ware w ON w.WareId = v.WareId
WHERE v.ClientAddressId = #ClientAddressId# AND v.SaleDate >= #BeginDate# AND v.SaleDate <= #EndDate#
GROUP BY v.WareId, w.WareName
ORDER BY w.WareName
