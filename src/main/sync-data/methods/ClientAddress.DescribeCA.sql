SELECT ClientAddressId, ClientAddressName, Address FROM ClientAddress WHERE ClientAddressId = #ClientAddressId# AND IsClosed = 0
