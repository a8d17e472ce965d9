SELECT CAST(c.ClientAddressId AS TEXT) AS ClientAddressId, c.ClientAddressName, c.Address, 0 AS IsSelected, NULL AS RowEditor
FROM ClientAddress c
WHERE c.IsClosed = 0
  AND c.ClientAddressId NOT IN (SELECT s.ClientAddressId FROM CRMJobSchedule s WHERE s.PersonId = #PersonId# AND s.PlanDate = #DstPlanDate#)
ORDER BY c.ClientAddressName
