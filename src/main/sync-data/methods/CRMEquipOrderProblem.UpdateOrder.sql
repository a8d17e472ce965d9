UPDATE CRMEquipOrder SET IsLocal = 1
WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#) AND CRMEquipOrderStatusId = 'Entered'
