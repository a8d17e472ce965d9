INSERT INTO WareHouse (WareHouseId, WareHouseName) VALUES (501, 'Основной склад');
