SELECT b.ClientAddressId, c.ClientAddressName, b.Advance, b.LastPayDate
FROM ClientBalance b
LEFT JOIN ClientAddress c ON c.ClientAddressId = b.ClientAddressId
WHERE b.Advance > 0
ORDER BY c.ClientAddressName
