INSERT INTO InfoFormColumn (FormNumber, ColumnNumber, ColumnName) VALUES (11001, 1, 'Фейсинг');
INSERT INTO InfoFormColumn (FormNumber, ColumnNumber, ColumnName) VALUES (11001, 2, 'Цена');
INSERT INTO InfoFormColumn (FormNumber, ColumnNumber, ColumnName) VALUES (11002, 1, 'Значение');
