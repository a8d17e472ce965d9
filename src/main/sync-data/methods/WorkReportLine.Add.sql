INSERT INTO WorkReportLine (ClientAddressId, WorkRequestId, Status) VALUES (#ClientAddressId#, #WorkRequestId#, #Status#)
