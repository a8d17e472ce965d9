DELETE FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#
