INSERT INTO Language (LanguageCode, LanguageName) VALUES ('ru', 'Русский');
INSERT INTO Language (LanguageCode, LanguageName) VALUES ('en', 'English');
