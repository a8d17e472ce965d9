SELECT t.GroupId, t.GroupName, t.InfoTypeId, t.InfoTypeName, r.ClientAddressId, r.InfoValue
FROM TrainingResult r
JOIN TrainingInfoType t ON t.InfoTypeId = r.InfoTypeId
ORDER BY t.GroupId, t.InfoTypeId, r.ClientAddressId
