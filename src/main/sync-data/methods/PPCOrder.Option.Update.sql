UPDATE PPCOrderOption
SET Value = #Value#, IsChecked = #IsChecked#
WHERE OrderNumber = #OrderNumber# AND OptionId = #OptionId#
