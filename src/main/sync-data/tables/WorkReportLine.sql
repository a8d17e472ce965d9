INSERT INTO WorkReportLine (ClientAddressId, WorkRequestId, Status) VALUES (2002, 15502, 1);
