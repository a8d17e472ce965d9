INSERT INTO ClientAddressAttrib (ClientAddressId, AttribId, Value) VALUES (2002, 15002, '9:00-21:00');
INSERT INTO ClientAddressAttrib (ClientAddressId, AttribId, Value) VALUES (2002, 15003, 'NET-07');
