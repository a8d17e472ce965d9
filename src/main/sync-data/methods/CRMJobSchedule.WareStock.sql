SELECT w.CRMJobScheduleId, #WareId# AS WareId, 1 AS IsVisitExists, 1 AS IsEnabled, 1 AS IsStockInfoFormExists,
  (SELECT s.StockQuantity FROM WorkReportStock s WHERE s.CRMJobScheduleId = w.CRMJobScheduleId AND s.WareId = #WareId#) AS StockQuantity
FROM WorkReportInfo w
WHERE w.ClientAddressId = #ClientAddressId#
ORDER BY w.CRMJobScheduleId DESC
LIMIT 1
