SELECT CAST(InterCompanyId AS TEXT) AS InterCompanyId, InterCompanyName FROM InterCompany ORDER BY InterCompanyName
