SELECT ColumnNumber, ColumnName FROM InfoFormColumn WHERE FormNumber = #FormNumber# ORDER BY ColumnNumber
