SELECT ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules,
  DependentElements, ExtendedData, ValueField, LinkedFormId, LineOrder
FROM FormElement
WHERE FormId = #FormId#
ORDER BY LineOrder
