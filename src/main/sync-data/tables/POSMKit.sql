INSERT INTO POSMKit (POSMKitId, POSMKitName, TradeType, Quantity) VALUES (15301, 'Меню-холдер и подставки', 'HoReCa', 10);
INSERT INTO POSMKit (POSMKitId, POSMKitName, TradeType, Quantity) VALUES (15302, 'Воблер и шелфтокер', 'Розница', 6);
