SELECT f.FormNumber, f.FormName, f.IsGPSLocation, f.AllowPlanogrammSort,
  CASE WHEN EXISTS (SELECT 1 FROM InfoType t WHERE t.FormNumber = f.FormNumber AND t.GeoField IS NULL AND NOT EXISTS
    (SELECT 1 FROM InfoFormRow r WHERE r.CRMJobScheduleId = #CRMJobScheduleId# AND r.InfoTypeId = t.InfoTypeId AND COALESCE(r.InfoValue, '') <> ''))
  THEN 0 ELSE 1 END AS IsFilled
FROM InfoForm f WHERE IFNULL(#OutletLocationOnly#, 0) <> 1 OR f.IsGPSLocation = 1 ORDER BY f.FormNumber
