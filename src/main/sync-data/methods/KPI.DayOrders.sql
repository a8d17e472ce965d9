SELECT CAST(COUNT(o.OrderNumber) AS REAL) AS FactValue, CAST(COUNT(DISTINCT s.ClientAddressId) AS REAL) AS PlanValue
FROM CRMJobSchedule s
LEFT JOIN PPCOrder o ON o.ClientAddressId = s.ClientAddressId AND date(o.OrderDate) = date(s.PlanDate)
WHERE s.PlanDate = (SELECT MAX(PlanDate) FROM CRMJobSchedule WHERE date(PlanDate) <= date('now', 'localtime'))
