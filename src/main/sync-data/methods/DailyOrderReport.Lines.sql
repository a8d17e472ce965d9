SELECT s.RouteOrder, c.ClientAddressName, c.Address, st.StatusName, IFNULL(s.CashSumm, 0) AS CashSumm,
  IFNULL((SELECT SUM(o.OrderSum) FROM PPCOrder o WHERE o.ClientAddressId = s.ClientAddressId AND date(o.OrderDate) = date(s.PlanDate)), 0) AS OrderSum
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN CRMJobScheduleStatus st ON st.CompleteStatus = s.CompleteStatus
WHERE s.PersonId = (SELECT PersonId FROM Pars) AND date(s.PlanDate) = date(#WorkDate#)
ORDER BY s.RouteOrder
