SELECT u.UnitId, u.UnitName, w.Price * u.Factor AS GrossPrice, w.Balance / u.Factor AS RealWHQuantity
FROM WareUnit u
JOIN Ware w ON w.WareId = u.WareId
WHERE u.WareId = #WareId#
ORDER BY u.Factor
