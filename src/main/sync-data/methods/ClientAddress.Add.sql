INSERT INTO ClientAddress (ClientAddressId, ClientAddressName, Address, LegalName, IsClosed)
VALUES (#ClientAddressId#, #NewAddressName#, NULL, NULL, 0)
