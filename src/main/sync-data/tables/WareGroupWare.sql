INSERT INTO WareGroupWare (WareGroup, WareId) VALUES (16001, 3002);
INSERT INTO WareGroupWare (WareGroup, WareId) VALUES (16002, 3001);
