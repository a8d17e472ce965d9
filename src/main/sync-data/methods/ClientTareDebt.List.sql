SELECT t.ClientAddressId, t.TareName, c.ClientAddressName, t.Quantity, t.Summ
FROM ClientTareDebt t
LEFT JOIN ClientAddress c ON c.ClientAddressId = t.ClientAddressId
ORDER BY c.ClientAddressName, t.TareName
