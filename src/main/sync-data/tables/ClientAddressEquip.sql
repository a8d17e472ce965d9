INSERT INTO ClientAddressEquip (ClientAddressId, WareId, FACode, SerialNumber, LeaseContractNumber, BarCode, IsOwnLegalCompany) VALUES (2001, 3003, 'FA-0153', 'SN-153', 'LC-15', NULL, 1);
INSERT INTO ClientAddressEquip (ClientAddressId, WareId, FACode, SerialNumber, LeaseContractNumber, BarCode, IsOwnLegalCompany) VALUES (2001, 3003, 'FA-0160', 'SN-160', 'LC-16', 'BC-160', 1);
INSERT INTO ClientAddressEquip (ClientAddressId, WareId, FACode, SerialNumber, LeaseContractNumber, BarCode, IsOwnLegalCompany) VALUES (2001, 3003, 'FA-0161', 'SN-161', 'LC-16', NULL, 1);
INSERT INTO ClientAddressEquip (ClientAddressId, WareId, FACode, SerialNumber, LeaseContractNumber, BarCode, IsOwnLegalCompany) VALUES (2001, 3003, 'FA-0162', 'SN-162', 'LC-16', NULL, 0);
INSERT INTO ClientAddressEquip (ClientAddressId, WareId, FACode, SerialNumber, LeaseContractNumber, BarCode, IsOwnLegalCompany) VALUES (2002, 3003, 'FA-0087', 'SN-087', 'LC-08', 'BC-087', 1);
