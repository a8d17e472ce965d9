INSERT INTO tmpWare (WareId, WareCode, WareName, Unit, Price, Balance)
SELECT WareId, WareCode, WareName, Unit, Price, Balance
FROM Ware
