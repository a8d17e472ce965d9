INSERT INTO WorkReportBarCode (ClientAddressId, BarCode, FACode, IsConfirmed)
SELECT r.ClientAddressId, r.BarCode, r.FACode, 0
FROM WorkReportEquip r
WHERE r.ClientAddressId = #ClientAddressId# AND r.BarCode IS NOT NULL
  AND NOT EXISTS (SELECT 1 FROM WorkReportBarCode b WHERE b.ClientAddressId = r.ClientAddressId AND b.BarCode = r.BarCode)
