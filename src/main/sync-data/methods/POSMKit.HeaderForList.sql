SELECT CAOutletSegm, TradeType, CACostSegm FROM ClientAddressSegment WHERE ClientAddressId = #ClientAddressId#
