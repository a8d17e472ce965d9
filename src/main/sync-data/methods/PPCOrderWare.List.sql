SELECT WareId, WareName, UnitId, GrossPrice
FROM PPCOrderWare
ORDER BY WareName
