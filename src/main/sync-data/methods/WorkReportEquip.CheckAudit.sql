SELECT CASE WHEN EXISTS (SELECT 1 FROM WorkReportEquip r
  LEFT JOIN CRMEquipAudit a ON a.ClientAddressId = r.ClientAddressId AND a.WareId = r.WareId AND IFNULL(a.FACode, '') = IFNULL(r.FACode, '')
  WHERE r.ClientAddressId = #ClientAddressId# AND IFNULL(a.EquipAudit, 0) = 0) THEN 0 ELSE 1 END AS CheckAudit
