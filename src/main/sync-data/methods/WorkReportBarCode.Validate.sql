UPDATE WorkReportEquip SET QuantityReal = 1 WHERE ClientAddressId = #ClientAddressId# AND BarCode = #BarCode#;
UPDATE WorkReportBarCode SET IsConfirmed = 1 WHERE ClientAddressId = #ClientAddressId# AND BarCode = #BarCode# AND FACode IS NOT NULL
