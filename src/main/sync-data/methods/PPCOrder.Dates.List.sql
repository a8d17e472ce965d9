SELECT MAX(OrderDate) AS PrevOrderDate
FROM PPCOrder
WHERE ClientAddressId = #ClientAddressId# AND OrderNumber <> #OrderNumber#
