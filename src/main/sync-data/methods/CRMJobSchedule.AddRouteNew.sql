INSERT INTO CRMJobSchedule (PersonId, ClientAddressId, PlanDate, RouteDate, RouteOrder, CompleteStatus, Added, CRMJobId)
SELECT #PersonId#, #ClientAddressId#, #PlanDate#, #RouteDate#, n.NextOrder, 'New', 1, #CRMJobId#
FROM (SELECT COALESCE(MAX(RouteOrder), 0) + 1 AS NextOrder FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#) n
WHERE NOT EXISTS (SELECT 1 FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate# AND ClientAddressId = #ClientAddressId#)
