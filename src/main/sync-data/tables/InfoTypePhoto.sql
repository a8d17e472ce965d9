INSERT INTO InfoTypePhoto (InfoTypeId, RowName, ViewOrder) VALUES (14001, 'Фото витрины', 1);
INSERT INTO InfoTypePhoto (InfoTypeId, RowName, ViewOrder) VALUES (14002, 'Фото полки с товаром', 2);
