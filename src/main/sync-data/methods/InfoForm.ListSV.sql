SELECT FormNumber, FormName FROM SVInfoForm ORDER BY FormNumber
