SELECT p.PersonId || '-' || substr('00000' || (IFNULL(MAX(CAST(substr(o.OrderNumber, length(p.PersonId) + 2) AS INTEGER)), 0) + 1), -5) AS OrderNumber,
  (SELECT MIN(WareHouseId) FROM WareHouse) AS WareHouseId
FROM Pars p
LEFT JOIN PPCOrder o ON substr(o.OrderNumber, 1, length(p.PersonId) + 1) = p.PersonId || '-'
GROUP BY p.PersonId
