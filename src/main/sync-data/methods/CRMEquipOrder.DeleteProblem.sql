DELETE FROM CRMEquipOrderProblem
WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#)
  AND NOT EXISTS (SELECT 1 FROM CRMEquipOrder WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#))
