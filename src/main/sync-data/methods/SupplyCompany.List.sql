SELECT SupplyCompanyId, CompanyName FROM SupplyCompany ORDER BY CompanyName
