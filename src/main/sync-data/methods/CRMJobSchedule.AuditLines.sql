SELECT s.CRMJobScheduleId, CAST(s.ClientAddressId AS TEXT) AS ClientAddressId, s.RouteOrder, c.ClientAddressName, c.Address AS Location, g.Latitude, g.Longitude,
  s.PlanDate, s.CompleteStatus, j.CRMJobName, NULL AS RowEditor
FROM CRMJobSchedule s
LEFT JOIN ClientAddress c ON c.ClientAddressId = s.ClientAddressId
LEFT JOIN ClientAddressGeoLocation g ON g.ClientAddressId = s.ClientAddressId
LEFT JOIN CRMJob j ON j.CRMJobId = s.CRMJobId
WHERE s.PersonId = #PersonId# AND s.PlanDate = #PlanDate#
ORDER BY s.RouteOrder
