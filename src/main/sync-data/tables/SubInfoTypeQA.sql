INSERT INTO SubInfoTypeQA (SubInfoType, SubInfoTypeName) VALUES (13001, 'Незначительный');
INSERT INTO SubInfoTypeQA (SubInfoType, SubInfoTypeName) VALUES (13002, 'Значительный');
INSERT INTO SubInfoTypeQA (SubInfoType, SubInfoTypeName) VALUES (13003, 'Критический');
