SELECT PersonId, PersonName, PPCWorkPlaceId, LanguageCode, SaveLocation, GetLocationPeriod,
  TrackLocationTimeout, SendLocationPeriod, PacketsInSendBatch, TrackLocationAccuracy,
  GetLocationDistance, CalcRouteEnable, UseOldRouteForms, UsePasswordProtection, SystemPassword,
  ConfigurationPassword
FROM Pars
LIMIT 1
