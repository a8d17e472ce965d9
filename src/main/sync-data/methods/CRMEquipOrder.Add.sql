INSERT INTO CRMEquipOrder (CRMEquipOrderType, ClientAddressId, WareId, FACode, ActionDate, SystemCRMEqOrderStatusId, StatusName,
  CRMEquipOrderStatusId, SerialNumber, LeaseContractNumber, NewFACode, NewSerialNumber, NewLeaseContractNumber, NewClientAddressId,
  PersonId, BarCode, Comment, IsLocal)
SELECT #CRMEquipOrderType#, #ClientAddressId#, #WareId#, #FACode#, datetime(#ActionDate#), 'Entered', 'Введена', 'Entered',
  #SerialNumber#, #LeaseContractNumber#, #PlanNewFACode#, #PlanNewSerialNumber#, #PlanNewLeaseContractNumber#,
  IFNULL(#PlanNewClientAddressId#, #NewClientAddressId#), #PersonId#, #BarCode#, #Comment#, 1
WHERE NOT EXISTS (SELECT 1 FROM CRMEquipOrder WHERE CRMEquipOrderType = #CRMEquipOrderType# AND ClientAddressId = #ClientAddressId#
  AND WareId = #WareId# AND FACode = #FACode# AND datetime(ActionDate) = datetime(#ActionDate#))
