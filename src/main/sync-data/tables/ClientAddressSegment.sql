INSERT INTO ClientAddressSegment (ClientAddressId, CAOutletSegm, TradeType, CACostSegm) VALUES (2001, 'B', 'Розница', 'Магазин у дома');
INSERT INTO ClientAddressSegment (ClientAddressId, CAOutletSegm, TradeType, CACostSegm) VALUES (2002, 'A', 'HoReCa', 'Кафе');
