SELECT CAST(ClientAddressId AS TEXT) AS ClientAddressId
FROM CRMJobSchedule
WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#
ORDER BY RouteOrder
