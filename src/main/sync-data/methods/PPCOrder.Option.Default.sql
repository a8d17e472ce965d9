INSERT INTO PPCOrderOption (OrderNumber, OptionId, Value, IsChecked)
SELECT #OrderNumber#, OptionId, NULL, 0
FROM OrderOption
WHERE OptionId NOT IN (SELECT OptionId FROM PPCOrderOption WHERE OrderNumber = #OrderNumber#)
