UPDATE ClientAddressAttrib SET Value = #Value#
WHERE ClientAddressId = #ClientAddressId# AND AttribId = #AttribId#
