SELECT SubInfoType, SubInfoTypeName FROM SubInfoTypeQA ORDER BY SubInfoType
