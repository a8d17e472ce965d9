SELECT b.ClientAddressId, c.ClientAddressName, b.Debt, b.OverdueDebt, b.CreditLimit, b.LastPayDate
FROM ClientBalance b
LEFT JOIN ClientAddress c ON c.ClientAddressId = b.ClientAddressId
ORDER BY c.ClientAddressName
