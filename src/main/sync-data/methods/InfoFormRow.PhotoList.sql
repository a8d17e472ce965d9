SELECT s.CRMJobScheduleId, t.InfoTypeId, 'Thumbnail' AS ImageType, t.RowName, CAST(r.InfoValue AS REAL) AS InfoValue,
  CAST(r.InfoValue AS TEXT) AS InfoValueImage, '$claim_photo_camera' AS ImageForCreate
FROM CRMJobSchedule s
JOIN InfoTypePhoto t
LEFT JOIN InfoFormRow r ON r.CRMJobScheduleId = s.CRMJobScheduleId AND r.InfoTypeId = t.InfoTypeId
WHERE s.CRMJobScheduleId = #CRMJobScheduleId#
ORDER BY t.ViewOrder
