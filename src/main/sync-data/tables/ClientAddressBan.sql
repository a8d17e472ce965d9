INSERT INTO ClientAddressBan (ClientAddressId, SupplyCompanyId, SupplyCompanyName) VALUES (16001, 16501, 'ООО «Поставщик-Юг»');
