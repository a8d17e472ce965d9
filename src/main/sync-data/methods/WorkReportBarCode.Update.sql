UPDATE WorkReportBarCode SET IsConfirmed = 1 WHERE ClientAddressId = #ClientAddressId# AND BarCode = #BarCode#
