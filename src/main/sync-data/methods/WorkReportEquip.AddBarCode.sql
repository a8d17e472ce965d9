UPDATE WorkReportEquip SET BarCode = #BarCode#, QuantityReal = 1
WHERE ClientAddressId = #ClientAddressId# AND FACode = #BarCode# AND BarCode IS NULL
