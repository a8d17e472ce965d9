INSERT INTO SupplyCompany (SupplyCompanyId, CompanyName) VALUES ('S15001', 'ООО «Дистрибуция-Центр»');
INSERT INTO SupplyCompany (SupplyCompanyId, CompanyName) VALUES ('S15002', 'ООО «Напитки Опт»');
