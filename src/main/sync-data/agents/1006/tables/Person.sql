INSERT INTO Person (PersonId, PersonName, RouteMarkerColorId) VALUES (1006, 'Супервайзер 1006', 1);
INSERT INTO Person (PersonId, PersonName, RouteMarkerColorId) VALUES (1001, 'Агент 1001', 2);
INSERT INTO Person (PersonId, PersonName, RouteMarkerColorId) VALUES (1005, 'Агент 1005', 3);
