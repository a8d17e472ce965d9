SELECT r.ClientAddressId, r.WareId, w.WareName, r.FACode, r.SerialNumber, r.LeaseContractNumber, r.BarCode, r.Quantity, r.QuantityReal,
  IFNULL(a.EquipAudit, 0) AS EquipAudit, 1 AS IsEditable,
  CASE WHEN IFNULL(r.Quantity, 0) = 0 THEN 1 ELSE 0 END AS FACodeEditable,
  CASE WHEN IFNULL(r.Quantity, 0) = 0 THEN 1 ELSE 0 END AS AllowToDelete, IFNULL(r.IsOwnLegalCompany, 1) AS IsOwnLegalCompany
FROM WorkReportEquip r
LEFT JOIN Ware w ON w.WareId = r.WareId
LEFT JOIN CRMEquipAudit a ON a.ClientAddressId = r.ClientAddressId AND a.WareId = r.WareId AND IFNULL(a.FACode, '') = IFNULL(r.FACode, '')
WHERE r.ClientAddressId = #ClientAddressId#
ORDER BY r.rowid
