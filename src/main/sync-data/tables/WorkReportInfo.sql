INSERT INTO WorkReportInfo (CRMJobScheduleId, ClientAddressId, Comment) VALUES (5001, 2002, 'Витрина оформлена');
