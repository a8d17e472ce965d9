SELECT r.WareId, w.WareName, r.PlanQty, r.FactQty
FROM ClientAddressRLP r
LEFT JOIN Ware w ON w.WareId = r.WareId
WHERE r.ClientAddressId = #ClientAddressId# AND r.PeriodId = #PeriodId#
ORDER BY w.WareName
