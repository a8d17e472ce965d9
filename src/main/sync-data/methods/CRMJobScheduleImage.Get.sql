SELECT CRMJobScheduleImageId, Image FROM CRMJobScheduleImage WHERE CRMJobScheduleImageId = #CRMJobScheduleImageId#
