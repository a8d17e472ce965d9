SELECT r.WorkRequestId, r.WorkRequestName, CASE WHEN l.WorkRequestId IS NULL THEN 0 ELSE 1 END AS IsPerformed,
  l.ClientAddressId
FROM WorkRequest r
LEFT JOIN WorkReportLine l ON l.WorkRequestId = r.WorkRequestId AND l.ClientAddressId = #ClientAddressId#
ORDER BY r.WorkRequestId
