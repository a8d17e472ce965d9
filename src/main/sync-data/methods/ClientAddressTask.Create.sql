INSERT INTO ClientAddressTask (ClientAddressId, TaskText, CreateId, CreatePersonId, PlanCompleteDate)
VALUES (#ClientAddressId#, #TaskText#, #CreateId#, #CreatePersonId#, #PlanCompleteDate#)
