SELECT CAST(SUM(CASE WHEN CompleteStatus = 'Completed' THEN 1 ELSE 0 END) AS REAL) AS FactValue, CAST(COUNT(*) AS REAL) AS PlanValue
FROM CRMJobSchedule
WHERE PlanDate = (SELECT MAX(PlanDate) FROM CRMJobSchedule WHERE date(PlanDate) <= date('now', 'localtime'))
