SELECT p.EquipProblemId, #FACode# AS FACode, #WareId# AS WareId, #ActionDate# AS ActionDate, p.EquipProblemName,
  CASE WHEN o.EquipProblemId IS NULL THEN 0 ELSE 1 END AS IsExists, o.Comment
FROM EquipProblem p
LEFT JOIN CRMEquipOrderProblem o ON o.EquipProblemId = p.EquipProblemId AND o.FACode = #FACode# AND o.WareId = #WareId#
  AND datetime(o.ActionDate) = datetime(#ActionDate#)
ORDER BY p.EquipProblemId
