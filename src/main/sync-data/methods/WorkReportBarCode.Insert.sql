INSERT INTO WorkReportBarCode (ClientAddressId, BarCode, IsConfirmed) VALUES (#ClientAddressId#, #BarCode#, 1)
