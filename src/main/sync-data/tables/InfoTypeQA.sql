INSERT INTO InfoTypeQA (InfoTypeId, PageId, InfoTypeName, ViewOrder) VALUES (13001, 13001, 'Упаковка повреждена', 1);
INSERT INTO InfoTypeQA (InfoTypeId, PageId, InfoTypeName, ViewOrder) VALUES (13002, 13001, 'Загрязнение или потёки', 2);
INSERT INTO InfoTypeQA (InfoTypeId, PageId, InfoTypeName, ViewOrder) VALUES (13003, 13002, 'Этикетка не читается', 1);
INSERT INTO InfoTypeQA (InfoTypeId, PageId, InfoTypeName, ViewOrder) VALUES (13004, 13002, 'Нет даты производства', 2);
