SELECT t.ClientAddressTaskId, c.ClientAddressName, t.TaskText, t.CreateId, t.PlanCompleteDate, t.CompleteDate, t.CompleteComment
FROM ClientAddressTask t LEFT JOIN ClientAddress c ON c.ClientAddressId = t.ClientAddressId
WHERE t.ClientAddressTaskId = #ClientAddressTaskId#
