INSERT INTO SVInfoValue (CRMJobScheduleId, PersonId, InfoTypeId, InfoValue)
VALUES (#CRMJobScheduleId#, #PersonId#, #InfoTypeId#, #InfoValue#)
