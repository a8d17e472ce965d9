SELECT IFNULL(SUM(CntOrd), 0) AS CntOrd, IFNULL(SUM(CntV), 0) AS CntV
FROM CRMSalesQuantity
WHERE date(WorkDate) = date('now', 'localtime')
