SELECT ClientAddressId, ClientAddressName, Address, LegalName,
  CASE WHEN EXISTS (SELECT 1 FROM ClientAddressBan b WHERE b.ClientAddressId = ClientAddress.ClientAddressId) THEN 1 ELSE 0 END AS BanPPCOrder
FROM ClientAddress
WHERE IsClosed = 0
ORDER BY ClientAddressName
