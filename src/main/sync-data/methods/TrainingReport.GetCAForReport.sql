SELECT DISTINCT ClientAddressId FROM TrainingResult ORDER BY ClientAddressId
