SELECT UserLocale, StringId, Text
FROM FormElementLocale
