DELETE FROM CRMEquipOrder
WHERE CRMEquipOrderId = #CRMEquipOrderId# AND CRMEquipOrderStatusId = 'Entered'
  AND NOT EXISTS (SELECT 1 FROM CRMEquipOrder WHERE CRMEquipOrderType = #CRMEquipOrderType# AND ClientAddressId = #ClientAddressId#
    AND WareId = #NewWareId# AND FACode = #NewFACode# AND datetime(ActionDate) = datetime(#NewActionDate#) AND CRMEquipOrderId <> #CRMEquipOrderId#)
