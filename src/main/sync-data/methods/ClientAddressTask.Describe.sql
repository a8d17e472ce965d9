SELECT t.ClientAddressTaskId, t.ClientAddressId, t.TaskText, t.CreateId AS CreateId_DATETIME_, t.PlanCompleteDate, t.CompleteComment, t.CreatePersonId
FROM ClientAddressTask t WHERE t.ClientAddressTaskId = #ClientAddressTaskId# AND COALESCE(#ForCreateTask#, 0) <> 1
UNION ALL
SELECT NULL, #ClientAddressId#, NULL, datetime('now', 'localtime'), NULL, NULL, CAST(#PersonId# AS TEXT)
WHERE #ForCreateTask# = 1
