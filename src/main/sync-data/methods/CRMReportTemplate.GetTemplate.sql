SELECT TemplateText
FROM CRMReportTemplate
WHERE TemplateId = #TemplateId#
