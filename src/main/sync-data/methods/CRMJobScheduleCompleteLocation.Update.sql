UPDATE CRMJobScheduleCompleteLocation
SET Latitude = #Latitude#, Longitude = #Longitude#, Accuracy = #Accuracy#, DataSource = #DataSource#, Time = #Time#,
  LocationTime = #LocationTime#, LocationStatus = #LocationStatus#, LocEnc = #LocEnc#
WHERE CRMJobScheduleId = #CRMJobScheduleId#
