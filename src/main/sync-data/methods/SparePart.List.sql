SELECT SparePartId, SparePartCode, SparePartName, Unit, Quantity
FROM SparePart
ORDER BY SparePartName
