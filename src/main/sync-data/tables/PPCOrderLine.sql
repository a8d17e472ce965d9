INSERT INTO PPCOrderLine (OrderNumber, LineNumber, WareId, UnitId, Quantity, GrossPrice) VALUES ('1001-00017', 1, 3001, 'шт', 60, 35.00);
INSERT INTO PPCOrderLine (OrderNumber, LineNumber, WareId, UnitId, Quantity, GrossPrice) VALUES ('1001-00017', 2, 3002, 'шт', 24, 110.00);
INSERT INTO PPCOrderLine (OrderNumber, LineNumber, WareId, UnitId, Quantity, GrossPrice) VALUES ('1001-00018', 1, 3002, 'шт', 12, 105.00);
