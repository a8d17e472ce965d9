SELECT c.ClientAddressName, o.OrderNumber, w.WareName, l.UnitId, l.Quantity, l.Quantity * l.GrossPrice AS Summ
FROM CRMJobSchedule s
JOIN PPCOrder o ON o.ClientAddressId = s.ClientAddressId AND o.IsReadOnly = 1
JOIN PPCOrderLine l ON l.OrderNumber = o.OrderNumber
LEFT JOIN Ware w ON w.WareId = l.WareId
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
WHERE s.PersonId = (SELECT PersonId FROM Pars) AND date(s.PlanDate) = date(#WorkDate#)
ORDER BY s.RouteOrder, o.OrderNumber, l.LineNumber
