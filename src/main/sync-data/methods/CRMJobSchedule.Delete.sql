DELETE FROM CRMJobSchedule WHERE PersonId = #PersonId# AND ClientAddressId = #ClientAddressId# AND PlanDate = #PlanDate#
