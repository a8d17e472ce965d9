INSERT INTO SVInfoForm (FormNumber, FormName) VALUES (12001, 'Оценка визита');
INSERT INTO SVInfoForm (FormNumber, FormName) VALUES (12002, 'Стандарты выкладки');
