INSERT INTO CRMJobScheduleImage (CRMJobScheduleId, Image, Thumbnail, CRC, CreateDate)
VALUES (#CRMJobScheduleId#, #Image#, #Thumbnail#, #CRC#, datetime('now', 'localtime'))
