SELECT BACityTreeId, BACityName FROM BACityTree ORDER BY BACityName
