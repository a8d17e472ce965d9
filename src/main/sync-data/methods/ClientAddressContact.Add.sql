INSERT INTO ClientAddressContact (ClientAddressId, LineNumber, ClientAddressContactName, Position, Phone)
VALUES (#ClientAddressId#, #LineNumber#, #ClientAddressContactName#, #Position#, #Phone#)
