DELETE FROM CRMEquipOrderProblem
WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#) AND EquipProblemId = #EquipProblemId#
