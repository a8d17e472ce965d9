SELECT t.AttribId, t.AttribName, a.Value AS Name, a.Value, t.VirtualField, t.Type_Object,
  CAST(t.IsReadOnly AS TEXT) AS IsReadOnly
FROM ClientAddressAttribType t
LEFT JOIN ClientAddressAttrib a ON a.AttribId = t.AttribId AND a.ClientAddressId = #ClientAddressId#
ORDER BY t.AttribId
