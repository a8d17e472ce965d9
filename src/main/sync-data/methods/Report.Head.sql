SELECT PersonName, #WorkDate# AS WorkDate
FROM Pars
