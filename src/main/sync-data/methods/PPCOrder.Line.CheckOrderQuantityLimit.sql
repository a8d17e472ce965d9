SELECT 0 AS OrderQuantityLimitForSKU, NULL AS LimitInUnits
