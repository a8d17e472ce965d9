INSERT INTO WareGroup (WareGroup, WareGroupName) VALUES (16001, 'Соки');
INSERT INTO WareGroup (WareGroup, WareGroupName) VALUES (16002, 'Вода');
