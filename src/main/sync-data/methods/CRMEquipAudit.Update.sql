UPDATE CRMEquipAudit SET EquipAudit = #EquipAudit#
WHERE ClientAddressId = #ClientAddressId# AND WareId = #WareId# AND IFNULL(FACode, '') = IFNULL(#FACode#, '')
