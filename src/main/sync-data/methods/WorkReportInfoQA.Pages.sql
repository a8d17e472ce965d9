SELECT PageId, PageName FROM InfoPageQA ORDER BY ViewOrder
