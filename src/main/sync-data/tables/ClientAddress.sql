INSERT INTO ClientAddress (ClientAddressId, ClientAddressName, Address, LegalName, IsClosed) VALUES (2001, 'Магазин «Берёзка»', 'ул. Садовая, 12', 'ООО «Берёзка»', 0);
INSERT INTO ClientAddress (ClientAddressId, ClientAddressName, Address, LegalName, IsClosed, CheckAudit) VALUES (2002, 'Кафе «Пристань»', 'наб. Речная, 3', 'ИП Соколов', 0, 1);
INSERT INTO ClientAddress (ClientAddressId, ClientAddressName, Address, LegalName, IsClosed) VALUES (2003, 'Киоск у вокзала', 'пл. Вокзальная, 1', 'ИП Орлова', 1);
INSERT INTO ClientAddress (ClientAddressId, ClientAddressName, Address, LegalName, IsClosed) VALUES (16001, 'Ярмарка «Полдень»', 'ул. Луговая, 40', 'ИП Зайцев', 0);
