UPDATE CRMJobSchedule SET RouteDate = #RouteDate#, CRMJobId = #CRMJobId#
WHERE PersonId = #PersonId# AND PlanDate = #PlanDate# AND ClientAddressId = #ClientAddressId#
