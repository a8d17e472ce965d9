INSERT INTO CRMJobSchedule (PersonId, ClientAddressId, PlanDate, RouteDate, RouteOrder, CompleteStatus, Added, CRMJobId)
SELECT #PersonId#, s.ClientAddressId, #PlanDate#, #RouteDate#,
  (SELECT COALESCE(MAX(t.RouteOrder), 0) FROM CRMJobSchedule t WHERE t.PersonId = #PersonId# AND t.PlanDate = #PlanDate#) + s.RouteOrder, 'New', 1, #CRMJobId#
FROM CRMJobSchedule s
WHERE s.PersonId = #SourcePersonId# AND s.PlanDate = #SourcePersonPlanDate#
  AND NOT EXISTS (SELECT 1 FROM CRMJobSchedule t WHERE t.PersonId = #PersonId# AND t.PlanDate = #PlanDate# AND t.ClientAddressId = s.ClientAddressId)
