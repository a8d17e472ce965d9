DELETE FROM ClientAddressTask WHERE ClientAddressTaskId = #ClientAddressTaskId#
