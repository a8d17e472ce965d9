UPDATE WorkReportEquip SET BarCode = #BarCode#, FACode = IFNULL(FACode, #BarCode#), QuantityReal = 1
WHERE rowid = (SELECT rowid FROM WorkReportEquip WHERE ClientAddressId = #ClientAddressId# AND BarCode IS NULL
  AND IFNULL(Quantity, 0) = 0 ORDER BY rowid LIMIT 1)
