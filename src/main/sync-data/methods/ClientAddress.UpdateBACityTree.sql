UPDATE ClientAddress SET BACityTreeId = #BACityTreeId# WHERE ClientAddressId = #ClientAddressId#
