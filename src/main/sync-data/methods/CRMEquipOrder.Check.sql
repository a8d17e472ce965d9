SELECT CASE WHEN EXISTS (SELECT 1 FROM CRMEquipOrder WHERE ClientAddressId = #ClientAddressId# AND WareId = #WareId#
  AND FACode = #FACode# AND IFNULL(CRMEquipOrderStatusId, 'Entered') IN ('Entered', 'Accepted')) THEN 1 ELSE 0 END AS IsExists
