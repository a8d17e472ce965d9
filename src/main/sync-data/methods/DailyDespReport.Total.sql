SELECT IFNULL(SUM(l.Quantity), 0) AS QuantityTotal, IFNULL(SUM(l.Quantity * l.GrossPrice), 0) AS SummTotal
FROM CRMJobSchedule s
JOIN PPCOrder o ON o.ClientAddressId = s.ClientAddressId AND o.IsReadOnly = 1
JOIN PPCOrderLine l ON l.OrderNumber = o.OrderNumber
WHERE s.PersonId = (SELECT PersonId FROM Pars) AND date(s.PlanDate) = date(#WorkDate#)
