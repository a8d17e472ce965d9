SELECT ReportId, ReportName, Description
FROM Report
ORDER BY ViewOrder
