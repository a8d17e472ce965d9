/*
 * Converts claim and audit keys between server replies, table rows, DataKey maps and Android
 * intent extras, so one screen can hand a key to another. Claim keys use PointId, PointType and
 * LineNumber; audit keys use eight string fields.
 */
package com.velbetra.agent.forms.dataServices;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;

import android.content.Intent;
import android.os.Bundle;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

public class ClaimKeyService {
	
	/**
	 * Expects a ComplainId table parameter. Only its first row is used, and an empty table yields
	 * null.
	 */
	public static DataKey getClaimKeyFromCommand(OnSyncCommand command)
	{
		IOnSyncParam key = command.getParamsDictionary().get("ComplainId");
		DataTable dataTable = (DataTable)key.getObjectValue();
		if (dataTable.Rows().size() > 0)
		{
			DataRow row = dataTable.Rows().get(0);
			return getClaimKeyFromRow(row);
		}
		
		return null;
	}

	/**
	 * The column values must already be a String and two Integers, or the casts fail.
	 */
	public static DataKey getClaimKeyFromRow(DataRow row) {
		String pointId = (String) row.getByName("PointId");
		Integer pointType = (Integer) row.getByName("PointType");
		Integer lineNumber = (Integer) row.getByName("LineNumber");
		
		DataKey dataKey = new DataKey();
		dataKey.set("PointId", pointId);
		dataKey.set("PointType", pointType);
		dataKey.set("LineNumber", lineNumber);
		
		return dataKey;
	}
	
	/**
	 * Pairs with getClaimKeyFromBundle, which reads the same three extras.
	 */
	public static void putClaimKeyToIntent(Intent i, DataKey claimKey)
	{

		i.putExtra("PointId", (String)claimKey.getValue("PointId"));
		i.putExtra("PointType", (Integer)claimKey.getValue("PointType"));
		i.putExtra("LineNumber", (Integer)claimKey.getValue("LineNumber"));
		
	}
	
	/**
	 * With no PointId extra it returns an empty key rather than null; a missing PointType or
	 * LineNumber reads as 0.
	 */
	public static DataKey getClaimKeyFromBundle(Bundle extras)
	{
		DataKey key = new DataKey();	
		if ( extras.getString("PointId") != null ) 
			{
				key.set("PointId", extras.getString("PointId"));
				key.set("PointType", extras.getInt("PointType"));
				key.set("LineNumber", extras.getInt("LineNumber"));
			}
		return key;
	}
	
/**
 * Pairs with getAuditKeyFromBundle; every field is cast to String.
 */
public static void putAuditKeyToIntent(Intent i, DataKey claimKey)
{
	
	i.putExtra("ClientAddressId", (String)claimKey.getValue("ClientAddressId"));
	i.putExtra("WareId", (String)claimKey.getValue("WareId"));
	i.putExtra("InfoTypeId", (String)claimKey.getValue("InfoTypeId"));
	i.putExtra("ProductionDate", (String)claimKey.getValue("ProductionDate"));
	i.putExtra("InterCompanyId", (String)claimKey.getValue("InterCompanyId"));
	i.putExtra("PlanDate", (String)claimKey.getValue("PlanDate"));
	i.putExtra("CRMJobId", (String)claimKey.getValue("CRMJobId"));
	i.putExtra("PersonId", (String)claimKey.getValue("PersonId"));
}

/**
 * The key is filled only when ClientAddressId is present; any other missing field is stored as
 * null.
 */
public static DataKey getAuditKeyFromBundle(Bundle extras)
{
	DataKey key = new DataKey();	
	if ( extras.getString("ClientAddressId") != null ) 
		{
			key.set("ClientAddressId", extras.getString("ClientAddressId"));
			key.set("WareId", extras.getString("WareId"));
			key.set("InfoTypeId", extras.getString("InfoTypeId"));
			key.set("ProductionDate", extras.getString("ProductionDate"));
			key.set("InterCompanyId", extras.getString("InterCompanyId"));
			key.set("PlanDate", extras.getString("PlanDate"));
			key.set("CRMJobId", extras.getString("CRMJobId"));
			key.set("PersonId", extras.getString("PersonId"));
		}
	return key;
}
	

}
