SELECT c.CompanyName
FROM ClientAddressSupply s
LEFT JOIN SupplyCompany c ON c.SupplyCompanyId = s.SupplyCompanyId
WHERE s.ClientAddressId = #ClientAddressId# AND s.IsOrdered = 1 AND s.SupplyCompanyId <> #SupplyCompanyId#
