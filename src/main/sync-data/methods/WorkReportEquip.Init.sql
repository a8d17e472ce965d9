INSERT INTO WorkReportEquip (ClientAddressId, WareId, FACode, SerialNumber, LeaseContractNumber, BarCode, Quantity, QuantityReal, IsOwnLegalCompany)
SELECT e.ClientAddressId, e.WareId, e.FACode, e.SerialNumber, e.LeaseContractNumber, e.BarCode, 1, 0, e.IsOwnLegalCompany
FROM ClientAddressEquip e
WHERE e.ClientAddressId = #ClientAddressId# AND NOT EXISTS (SELECT 1 FROM WorkReportEquip r
  WHERE r.ClientAddressId = e.ClientAddressId AND r.WareId = e.WareId AND IFNULL(r.FACode, '') = IFNULL(e.FACode, ''))
