SELECT CAST(WareId AS TEXT) AS WareId, WareName, CAST(IsDecimalQuantity AS TEXT) AS IsDecimalQuantity
FROM CRMJobScheduleWareQAFindBuff
WHERE WareName LIKE #SearchPattern# ESCAPE '\'
ORDER BY WareName
