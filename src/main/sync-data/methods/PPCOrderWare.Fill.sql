INSERT INTO PPCOrderWare (WareId, WareName, UnitId, GrossPrice)
SELECT WareId, WareName, Unit, Price
FROM Ware
WHERE Price > 0 AND WareId NOT IN (SELECT WareId FROM PPCOrderWare)
