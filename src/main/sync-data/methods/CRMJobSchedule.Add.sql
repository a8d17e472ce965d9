INSERT INTO CRMJobSchedule (PersonId, ClientAddressId, PlanDate, RouteOrder, CompleteStatus, Added)
SELECT #PersonId#, #ClientAddressId#, #PlanDate#, COALESCE(MAX(RouteOrder), 0) + 1, 'New', 1
FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#
