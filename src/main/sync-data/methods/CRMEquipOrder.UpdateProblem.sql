UPDATE CRMEquipOrderProblem SET FACode = #NewFACode#, WareId = #NewWareId#, ActionDate = datetime(#NewActionDate#)
WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#)
