INSERT INTO BACityTree (BACityTreeId, BACityName) VALUES (13001, 'Москва');
INSERT INTO BACityTree (BACityTreeId, BACityName) VALUES (13002, 'Химки');
