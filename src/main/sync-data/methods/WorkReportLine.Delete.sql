DELETE FROM WorkReportLine WHERE ClientAddressId = #ClientAddressId# AND WorkRequestId = #WorkRequestId#
