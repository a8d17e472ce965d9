SELECT COUNT(*) AS Visits, IFNULL(SUM(s.CashSumm), 0) AS CashTotal
FROM CRMJobSchedule s
WHERE s.PersonId = (SELECT PersonId FROM Pars) AND date(s.PlanDate) = date(#WorkDate#)
