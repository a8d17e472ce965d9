UPDATE WorkReportEquip SET FACode = #FACodeNew#, SerialNumber = #SerialNumberNew#
WHERE ClientAddressId = #ClientAddressId# AND WareId = #WareId# AND IFNULL(FACode, '') = IFNULL(#FACode#, '')
  AND (IFNULL(#FACodeNew#, '') = IFNULL(#FACode#, '') OR NOT EXISTS (SELECT 1 FROM WorkReportEquip
    WHERE ClientAddressId = #ClientAddressId# AND FACode = #FACodeNew#))
