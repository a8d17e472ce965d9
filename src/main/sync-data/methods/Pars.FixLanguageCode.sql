UPDATE Pars
SET LanguageCode = (SELECT LanguageCode FROM Language WHERE LanguageName = #LanguageName# OR LanguageCode = #LanguageName#)
WHERE EXISTS (SELECT 1 FROM Language WHERE LanguageName = #LanguageName# OR LanguageCode = #LanguageName#)
