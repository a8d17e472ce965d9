SELECT CASE WHEN #SourcePlanDate# IS NULL OR #PlanDate# IS NULL THEN 0
  WHEN EXISTS (SELECT 1 FROM CRMJobSchedule WHERE PersonId = #PersonId# AND PlanDate = #PlanDate#) THEN 0 ELSE 1 END AS IsValid,
  CASE WHEN #SourcePlanDate# IS NULL OR #PlanDate# IS NULL THEN 'dbr_Route_NeedDates' ELSE 'dbr_Route_DateTaken' END AS Message
