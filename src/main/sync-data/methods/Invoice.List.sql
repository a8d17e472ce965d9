SELECT i.InvoiceNumber, i.InvoiceDate, i.OrderNumber, i.InvoiceSum, i.PaidSum, i.InvoiceSum - i.PaidSum AS DebtSum
FROM Invoice i
WHERE i.ClientAddressId = #ClientAddressId#
ORDER BY i.InvoiceDate DESC
