INSERT OR REPLACE INTO CRMJobScheduleWareQAFindBuff (WareId, WareName, IsDecimalQuantity)
SELECT WareId, WareName, CASE WHEN Unit = 'кг' THEN 1 ELSE 0 END FROM Ware WHERE Balance > 0 AND Price > 0
