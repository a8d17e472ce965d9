SELECT v.WareId, w.WareName, COUNT(DISTINCT v.ClientAddressId) AS Outlets, SUM(v.Volume) AS Volume
FROM CRMSalesVolume v
LEFT JOIN Ware w ON w.WareId = v.WareId
WHERE v.PersonId = (SELECT PersonId FROM Pars)
GROUP BY v.WareId, w.WareName
ORDER BY w.WareName
