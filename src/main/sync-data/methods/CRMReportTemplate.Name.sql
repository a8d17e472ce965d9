SELECT TemplateId, TemplateName
FROM CRMReportTemplate
WHERE TemplateId = #TemplateId#
