INSERT INTO OrderOption (OptionId, OptionName, VirtualField) VALUES (1, 'Доставка до 12:00', 'FLogical');
INSERT INTO OrderOption (OptionId, OptionName, VirtualField) VALUES (2, 'Комментарий', NULL);
