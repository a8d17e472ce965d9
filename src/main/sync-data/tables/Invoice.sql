INSERT INTO Invoice (InvoiceNumber, ClientAddressId, InvoiceDate, OrderNumber, InvoiceSum, PaidSum) VALUES ('INV-16001', 2001, '2026-12-02 09:00:00', '1001-00017', 4830.50, 2000.00);
INSERT INTO Invoice (InvoiceNumber, ClientAddressId, InvoiceDate, OrderNumber, InvoiceSum, PaidSum) VALUES ('INV-16002', 2002, '2026-11-20 09:30:00', NULL, 760.00, 760.00);
