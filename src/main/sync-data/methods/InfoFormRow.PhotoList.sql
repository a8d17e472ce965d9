SELECT s.CRMJobScheduleId, t.InfoTypeId, 'Thumbnail' AS ImageType, t.RowName, r.InfoValue,
  r.InfoValue AS InfoValueImage, '$claim_photo_camera' AS ImageForCreate
FROM CRMJobSchedule s
JOIN InfoTypePhoto t
LEFT JOIN InfoFormRow r ON r.CRMJobScheduleId = s.CRMJobScheduleId AND r.InfoTypeId = t.InfoTypeId
WHERE s.CRMJobScheduleId = #CRMJobScheduleId#
ORDER BY t.ViewOrder
