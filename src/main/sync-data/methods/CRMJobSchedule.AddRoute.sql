INSERT INTO CRMJobSchedule (PersonId, ClientAddressId, PlanDate, RouteOrder, CompleteStatus, Added)
SELECT PersonId, ClientAddressId, #PlanDate#, RouteOrder, 'New', 1 FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #SourcePlanDate#
