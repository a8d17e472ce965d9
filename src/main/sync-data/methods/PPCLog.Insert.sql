INSERT INTO PPCLog (PersonID, EventType, Action, PPCOperationTime, ExtData)
VALUES (#PersonID#, #EventType#, #Action#, #PPCOperationTime#, #ExtData#)
