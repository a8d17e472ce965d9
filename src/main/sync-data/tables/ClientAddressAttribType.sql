INSERT INTO ClientAddressAttribType (AttribId, AttribName, VirtualField, Type_Object, IsReadOnly) VALUES (15001, 'Площадь зала, м²', 'FInteger', NULL, 0);
INSERT INTO ClientAddressAttribType (AttribId, AttribName, VirtualField, Type_Object, IsReadOnly) VALUES (15002, 'Часы работы', 'FString', NULL, 0);
INSERT INTO ClientAddressAttribType (AttribId, AttribName, VirtualField, Type_Object, IsReadOnly) VALUES (15003, 'Код сети', 'FString', NULL, 1);
