INSERT INTO CRMJobSchedule (PersonId, ClientAddressId, PlanDate, RouteOrder, CompleteStatus, Added, CRMJobId)
SELECT #PersonId#, #ClientAddressId#, #PlanDate#, COALESCE(MAX(RouteOrder), 0) + 1, 'New', 1, #CRMJobId#
FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#
