DELETE FROM CRMEquipOrderProblem
WHERE EXISTS (SELECT 1 FROM CRMEquipOrder e WHERE e.CRMEquipOrderId = #CRMEquipOrderId# AND e.CRMEquipOrderStatusId = 'Entered'
  AND e.FACode = CRMEquipOrderProblem.FACode AND e.WareId = CRMEquipOrderProblem.WareId
  AND datetime(e.ActionDate) = datetime(CRMEquipOrderProblem.ActionDate));
DELETE FROM CRMEquipOrder WHERE CRMEquipOrderId = #CRMEquipOrderId# AND CRMEquipOrderStatusId = 'Entered'
