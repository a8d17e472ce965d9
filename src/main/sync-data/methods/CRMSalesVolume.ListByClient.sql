SELECT v.ClientAddressId, c.ClientAddressName, SUM(v.Volume) AS Volume, SUM(v.Summ) AS Summ
FROM CRMSalesVolume v
LEFT JOIN ClientAddress c ON c.ClientAddressId = v.ClientAddressId
WHERE v.PersonId = (SELECT PersonId FROM Pars) AND v.SaleDate >= #BeginDate# AND v.SaleDate <= #EndDate#
GROUP BY v.ClientAddressId, c.ClientAddressName
ORDER BY c.ClientAddressName
