SELECT MAX(PlanDate) AS SourcePlanDate, NULL AS PlanDate FROM CRMJobSchedule WHERE PersonId = #PersonId#
