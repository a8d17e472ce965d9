SELECT CAST(f.WareId AS TEXT) AS WareId, f.WareName, CAST(f.IsDecimalQuantity AS TEXT) AS IsDecimalQuantity
FROM WareBarCode b
JOIN CRMJobScheduleWareQAFindBuff f ON f.WareId = b.WareId
WHERE b.BarCode = #BarCode#
