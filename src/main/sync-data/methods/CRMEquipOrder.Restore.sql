UPDATE CRMEquipOrder SET SerialNumber = #SerialNumber#, LeaseContractNumber = #LeaseContractNumber#, NewFACode = #PlanNewFACode#,
  NewSerialNumber = #PlanNewSerialNumber#, NewLeaseContractNumber = #PlanNewLeaseContractNumber#,
  NewClientAddressId = IFNULL(#PlanNewClientAddressId#, #NewClientAddressId#), Comment = #Comment#, IsLocal = 1
WHERE CRMEquipOrderType = #CRMEquipOrderType# AND ClientAddressId = #ClientAddressId# AND WareId = #WareId# AND FACode = #FACode#
  AND datetime(ActionDate) = datetime(#ActionDate#) AND CRMEquipOrderStatusId = 'Entered'
