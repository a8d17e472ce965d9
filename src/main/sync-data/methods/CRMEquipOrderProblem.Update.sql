UPDATE CRMEquipOrderProblem SET Comment = #Comment#
WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#) AND EquipProblemId = #EquipProblemId#
