SELECT CRMJobScheduleImageId, CRMJobScheduleId, Thumbnail, CRC, CreateDate
FROM CRMJobScheduleImage
WHERE CRMJobScheduleId = #CRMJobScheduleId#
ORDER BY CRMJobScheduleImageId
