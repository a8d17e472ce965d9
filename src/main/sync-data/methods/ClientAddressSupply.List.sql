SELECT s.ClientAddressSupplyId, s.ClientAddressId, s.SupplyCompanyId, c.CompanyName AS SupplyCompanyName, s.CRMDbId,
  s.IsCredit, s.IsDelivered, s.IsOrdered
FROM ClientAddressSupply s
LEFT JOIN SupplyCompany c ON c.SupplyCompanyId = s.SupplyCompanyId
WHERE s.ClientAddressId = #ClientAddressId#
ORDER BY c.CompanyName
