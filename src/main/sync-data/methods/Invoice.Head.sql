SELECT o.OrderNumber, o.OrderDate, c.ClientAddressName, c.LegalName, c.Address, (SELECT PersonName FROM Pars) AS PersonName
FROM PPCOrder o
LEFT JOIN ClientAddress c ON c.ClientAddressId = o.ClientAddressId
WHERE o.OrderNumber = #OrderNumber#
