SELECT CASE WHEN COUNT(*) > #Cnt# THEN 1 ELSE 0 END AS IsExists
FROM CRMEquipOrderProblem
WHERE FACode = #FACode# AND WareId = #WareId# AND datetime(ActionDate) = datetime(#ActionDate#)
