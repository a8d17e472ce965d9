SELECT e.PersonEquipId, e.PersonId, e.PPCModel, e.PPCAutoSNumber, e.PhoneIMEI, e.NetWorkName,
  e.PPCOSVersion, e.PPCMACAddress, e.UpdateDate
FROM PersonEquip e
JOIN Pars p ON p.PersonId = e.PersonId
