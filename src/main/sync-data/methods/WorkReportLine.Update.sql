UPDATE WorkReportLine SET Status = #Status# WHERE ClientAddressId = #ClientAddressId# AND WorkRequestId = #WorkRequestId#
