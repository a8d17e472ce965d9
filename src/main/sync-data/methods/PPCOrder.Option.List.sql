SELECT po.OptionId, o.OptionName, po.Value AS Name, po.Value, po.IsChecked, o.VirtualField, NULL AS Type_Object
FROM PPCOrderOption po
JOIN OrderOption o ON o.OptionId = po.OptionId
WHERE po.OrderNumber = #OrderNumber#
ORDER BY po.OptionId
