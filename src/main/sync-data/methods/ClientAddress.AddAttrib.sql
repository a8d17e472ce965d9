INSERT INTO ClientAddressAttrib (ClientAddressId, AttribId, Value) VALUES (#ClientAddressId#, #AttribId#, #Value#)
