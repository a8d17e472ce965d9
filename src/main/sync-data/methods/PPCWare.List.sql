SELECT WareId, WareCode, WareName, Unit, Price, Balance
FROM tmpWare
ORDER BY WareName
