UPDATE SVInfoValue SET InfoValue = #InfoValue#
WHERE CRMJobScheduleId = #CRMJobScheduleId# AND PersonId = #PersonId# AND InfoTypeId = #InfoTypeId#
