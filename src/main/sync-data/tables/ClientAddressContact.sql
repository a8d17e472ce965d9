INSERT INTO ClientAddressContact (ClientAddressId, LineNumber, ClientAddressContactName, Position, Phone) VALUES (2002, 1, 'Соколов Пётр', 'Владелец', '+7 900 111-22-33');
