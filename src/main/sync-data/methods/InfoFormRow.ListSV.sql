SELECT t.InfoTypeId, t.RowName, v.InfoValue, t.IsValued, t.IsRequired, t.Length, t.Scale, t.MinValue, t.MaxValue
FROM SVInfoType t
LEFT JOIN SVInfoValue v ON v.InfoTypeId = t.InfoTypeId AND v.CRMJobScheduleId = #CRMJobScheduleId# AND v.PersonId = #PersonId#
WHERE t.FormNumber = #FormNumber#
ORDER BY t.ViewOrder
