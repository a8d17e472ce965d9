SELECT w.Price * u.Factor AS GrossPrice, #Quantity# * w.Price * u.Factor AS GrossCost
FROM Ware w
JOIN WareUnit u ON u.WareId = w.WareId
WHERE w.WareId = #WareId# AND u.UnitId = #UnitId#
