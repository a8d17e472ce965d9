UPDATE CRMJobSchedule SET RouteDate = #RouteDate#, CRMJobId = #CRMJobId#
WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#
  AND ClientAddressId IN (SELECT s.ClientAddressId FROM CRMJobSchedule s WHERE s.PersonId = #SourcePersonId# AND s.PlanDate = #SourcePersonPlanDate#)
