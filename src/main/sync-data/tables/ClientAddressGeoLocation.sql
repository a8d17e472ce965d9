INSERT INTO ClientAddressGeoLocation (ClientAddressId, Latitude, Longitude) VALUES (2001, 55.751200, 37.618400);
INSERT INTO ClientAddressGeoLocation (ClientAddressId, Latitude, Longitude) VALUES (2002, 55.744100, 37.605300);
