SELECT t.ClientAddressTaskId, t.TaskText, t.CreateId, t.PlanCompleteDate, t.CompleteDate, t.CreatePersonId, CAST(#PersonId# AS TEXT) AS PersonId
FROM ClientAddressTask t
WHERE t.ClientAddressId = #ClientAddressId# AND (t.CompleteDate IS NULL OR t.CompleteDate >= #CreateId#)
ORDER BY t.CreateId
