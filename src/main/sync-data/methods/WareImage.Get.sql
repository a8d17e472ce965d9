SELECT WareId, Image FROM WareImage WHERE WareId = #WareId#
