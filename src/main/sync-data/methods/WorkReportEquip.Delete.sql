DELETE FROM WorkReportEquip
WHERE ClientAddressId = #ClientAddressId# AND WareId = #WareId# AND IFNULL(FACode, '') = IFNULL(#FACode#, '') AND IFNULL(Quantity, 0) = 0
