INSERT INTO CRMEquipOrderProblem (FACode, WareId, ActionDate, EquipProblemId, Comment)
VALUES (#FACode#, #WareId#, datetime(#ActionDate#), #EquipProblemId#, #Comment#)
