INSERT INTO WorkReportEquip (ClientAddressId, WareId, FACode, SerialNumber, Quantity, QuantityReal, IsOwnLegalCompany)
SELECT #ClientAddressId#, #WareId#, #FACode#, #SerialNumber#, 0, IFNULL(#QuantityReal#, 0), 1
WHERE NOT EXISTS (SELECT 1 FROM WorkReportEquip WHERE ClientAddressId = #ClientAddressId# AND WareId = #WareId#
  AND IFNULL(FACode, '') = IFNULL(#FACode#, ''))
