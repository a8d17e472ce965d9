UPDATE PersonEquip
SET PPCModel = #PPCModel#, PPCAutoSNumber = #PPCAutoSNumber#, PhoneIMEI = #PhoneIMEI#,
  NetWorkName = #NetWorkName#, PPCOSVersion = #PPCOSVersion#, PPCMACAddress = #PPCMACAddress#,
  UpdateDate = datetime('now', 'localtime')
WHERE PersonEquipId = #PersonEquipId#
