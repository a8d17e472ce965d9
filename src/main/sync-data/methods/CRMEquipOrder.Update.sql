UPDATE CRMEquipOrder SET SerialNumber = #SerialNumber#, LeaseContractNumber = #LeaseContractNumber#, NewFACode = #PlanNewFACode#,
  NewSerialNumber = #PlanNewSerialNumber#, NewLeaseContractNumber = #PlanNewLeaseContractNumber#,
  NewClientAddressId = IFNULL(#PlanNewClientAddressId#, #NewClientAddressId#), Comment = #Comment#, IsLocal = 1
WHERE CRMEquipOrderId = #CRMEquipOrderId# AND CRMEquipOrderStatusId = 'Entered'
