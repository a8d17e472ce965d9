SELECT k.POSMKitId, k.POSMKitName, k.Quantity
FROM POSMKit k
JOIN ClientAddressSegment s ON s.TradeType = k.TradeType
WHERE s.ClientAddressId = #ClientAddressId#
ORDER BY k.POSMKitName
