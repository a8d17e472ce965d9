DELETE FROM CRMJobScheduleImage WHERE CRMJobScheduleImageId = #CRMJobScheduleImageId#
