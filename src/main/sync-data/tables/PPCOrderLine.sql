INSERT INTO PPCOrderLine (OrderNumber, LineNumber, WareId, UnitId, Quantity, GrossPrice) VALUES ('1001-00018', 1, 3002, 'шт', 12, 105.00);
