INSERT INTO InfoPageQA (PageId, PageName, ViewOrder) VALUES (13001, 'Внешний вид', 1);
INSERT INTO InfoPageQA (PageId, PageName, ViewOrder) VALUES (13002, 'Маркировка', 2);
