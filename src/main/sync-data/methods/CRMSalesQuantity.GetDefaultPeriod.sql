SELECT IFNULL(MIN(SaleDate), date('now', 'localtime', 'start of month')) AS BeginDate, IFNULL(MAX(SaleDate), date('now', 'localtime')) AS EndDate
FROM CRMSalesVolume
WHERE PersonId = (SELECT PersonId FROM Pars)
