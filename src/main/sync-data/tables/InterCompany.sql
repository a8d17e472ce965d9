INSERT INTO InterCompany (InterCompanyId, InterCompanyName) VALUES (13001, 'ООО «Велбетра-Юг»');
INSERT INTO InterCompany (InterCompanyId, InterCompanyName) VALUES (13002, 'ООО «Велбетра-Север»');
