SELECT DISTINCT PeriodId, PeriodName
FROM ClientAddressRLP
WHERE ClientAddressId = #ClientAddressId#
ORDER BY PeriodId DESC
