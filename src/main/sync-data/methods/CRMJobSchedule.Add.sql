INSERT INTO CRMJobSchedule (PersonId, ClientAddressId, PlanDate, RouteOrder, CompleteStatus, Added, CRMJobId)
SELECT #PersonId#, #ClientAddressId#, #PlanDate#, (SELECT COALESCE(MAX(RouteOrder), 0) + 1
FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#), 'New', 1, #CRMJobId#
WHERE NOT EXISTS (SELECT 1 FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate# AND ClientAddressId = #ClientAddressId#)
