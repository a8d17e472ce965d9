/*
 * Checks each row of a result table against its encrypted LocEnc value using FieldEncoder. Rows
 * that mismatch or cannot be decoded get DataSource 5. LocEnc is then replaced with a readable
 * name=value listing or, on failure, the error message and the raw value.
 */
package com.velbetra.agent.forms.GeoService;

import SyncClient.Common.QueryAttribute;

import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

import java.util.Map;

public class EncodeLocation extends QueryAttribute {

	public static void ProcessLocation(DataTable tableResult) {
		for (DataRow dr : tableResult.Rows()) {
			String encData = (String) dr.getByName("LocEnc");
			try {
				Map<String,Object> map = dr.getRowMap();
				// validate compares by parameter name, and it looks for a Time entry, so the row's
				// CompleteTime value is copied under that name before the check.
				map.put("Time", map.get("CompleteTime"));
				// rows whose encoded location does not match their values get data source 5
				if (!FieldEncoder.validate(encData, map))
				{
					dr.setByName("DataSource", 5);
				}
				dr.setByName("LocEnc", FieldEncoder.getString(encData));	
			} catch (Exception e) {
				
				dr.setByName("DataSource", 5);
				dr.setByName("LocEnc", e.getMessage() + "::" + (encData==null?"[NULL]":encData));
			}
		}
	}

}
