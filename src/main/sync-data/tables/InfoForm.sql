INSERT INTO InfoForm (FormNumber, FormName, IsRequired, IsGPSLocation, AllowPlanogrammSort) VALUES (11001, 'Выкладка', 1, 0, 1);
INSERT INTO InfoForm (FormNumber, FormName, IsRequired, IsGPSLocation, AllowPlanogrammSort) VALUES (11002, 'Координаты точки', 0, 1, 0);
