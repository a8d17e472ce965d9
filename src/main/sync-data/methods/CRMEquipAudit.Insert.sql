INSERT INTO CRMEquipAudit (ClientAddressId, WareId, FACode, EquipAudit) VALUES (#ClientAddressId#, #WareId#, #FACode#, #EquipAudit#)
