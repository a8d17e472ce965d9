INSERT INTO CRMJobScheduleCompleteLocation (CRMJobScheduleId, Latitude, Longitude, Accuracy, DataSource, Time, LocationTime, LocationStatus, LocEnc)
SELECT #CRMJobScheduleId#, #Latitude#, #Longitude#, #Accuracy#, #DataSource#, #Time#, #LocationTime#, #LocationStatus#, #LocEnc#
WHERE NOT EXISTS (SELECT 1 FROM CRMJobScheduleCompleteLocation WHERE CRMJobScheduleId = #CRMJobScheduleId#)
