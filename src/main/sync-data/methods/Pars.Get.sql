SELECT PersonId, PersonName, PPCWorkPlaceId, LanguageCode, SaveLocation, GetLocationPeriod,
  TrackLocationTimeout, SendLocationPeriod, PacketsInSendBatch, TrackLocationAccuracy,
  GetLocationDistance, CalcRouteEnable, UseOldRouteForms, UsePasswordProtection, SystemPassword,
  ConfigurationPassword, IFNULL(UseOldOrderForms, 0) AS UseOldOrderForms,
  IFNULL(CheckScheduleExitStatus, 0) AS CheckScheduleExitStatus
FROM Pars
LIMIT 1
