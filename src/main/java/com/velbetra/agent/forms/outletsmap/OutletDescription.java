/*
 * Holds one outlet's map state: identity, coordinates, assigned persons and CRM jobs, person
 * color, its marker, and a point type for outside a route, in a route or completed.
 * createDescriptionFromDataRow builds instances and returns null for rows lacking an address id or
 * numeric coordinates. updateFromDescription merges later rows for the same address: it appends
 * names, lets the main person's route data win, and updates the point type. setPointType keeps
 * IsMainPersonRouteOutlet and MarkerAction in step with the point type.
 */
package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import com.google.android.gms.maps.model.Marker;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;

public final class OutletDescription {
	public String ClientAddressId;
	public String ClientAddressName;
	public String Location;
	private String PersonId;
	//По основному агенту
	private DataKey _outletDataKey;
	/**
	 * -1 is the default and selects the "_-1" icon keys.
	 */
	private Integer PersonColorId = -1;
	public String PersonsNames = CmnUtil.EmptyString;
	public double Latitude;
	public double Longitude;
	public boolean IsMainPersonRouteOutlet = false;
	/**
	 * -1 means unset, and isDeleteAction then falls back to inRoute; 1 is set together with
	 * IsMainPersonRouteOutlet.
	 */
	public int MarkerAction = -1;
	public String CRMJobName = null;
	/**
	 * Stays -1 when the row has no IsMarkerCompleted column; -1 is not in a route and is drawn
	 * with the no-route icon.
	 */
	public int PointType = -1;
	
	public Marker Marker;
	public String MarkerId;
	
	/**
	 * Keeps the marker's id so the outlet can later be found by marker id.
	 */
	public void addMarker(Marker marker) {
		Marker = marker;
		MarkerId = marker.getId();
	}
	
	public boolean inRoute()
	{
		return PointType == COMPLETED_MARKER_TYPE || PointType == IN_ROUTE_MARKER_TYPE;
	}
	
	/**
	 * An explicit MarkerAction wins: 1 gives true and 0 gives false. With -1 the route state
	 * decides, e.g. PointType 1002 gives true.
	 */
	public boolean isDeleteAction()
	{
		if(MarkerAction >= 0)
			return MarkerAction == 1;
		else
			return inRoute();
	}
	
	/**
	 * Returns null for a null row, an empty ClientAddressId, or a missing or non-decimal latitude
	 * or longitude; the coordinates are cast to Double, so they must already be Double objects.
	 */
	public static OutletDescription createDescriptionFromDataRow(DataRow dr) throws Exception
	{
		if(dr == null )return null;
		if(CmnUtil.IsNullOrEmpty(dr.getByName("ClientAddressId")))return null;
		
		OutletDescription descr = new OutletDescription();
		
		descr.PersonId = (String)dr.getByName("PersonId");
		descr.ClientAddressId = (String) dr.getByName("ClientAddressId");
		descr.ClientAddressName = CmnUtil.convertNewLinesFromSQL((String)dr.getByName("ClientAddressName"));
		descr.Location = (String) dr.getByName("Location");
		descr.PersonsNames = (String) dr.getByName("PersonName");
		descr.CRMJobName = (String) dr.getByName("CRMJobName");
		
		// Optional column; when absent the color stays -1.
		if(dr.isColumnExists("PersonColorId"))
			descr.PersonColorId = (Integer) dr.getByName("PersonColorId");
		
		Object jLat = dr.getByName("Latitude");
		
		if(jLat == null || !CmnUtil.isDecimalString(jLat) )
			return null;
		
		descr.Latitude = (Double) jLat;
		
		Object jLng = dr.getByName("Longitude");
		
		if(jLng == null || !CmnUtil.isDecimalString(jLng) )
			return null;
		
		descr.Longitude  = (Double) jLng;
				
		if(dr.isColumnExists("MarkerAction"))
		{
			// Reuses jLat for the action value: "1" marks the outlet as the main person's route
			// outlet, any other non-empty value gives 0, and an empty value leaves -1.
			jLat = dr.getByName("MarkerAction");
								
			if(!CmnUtil.IsNullOrEmpty(jLat))
				if(jLat.toString().equals("1"))
				{
					descr.MarkerAction = 1;
					descr.IsMainPersonRouteOutlet = true;
				}
				else
					descr.MarkerAction = 0;
		}
		
		if(dr.isColumnExists("IsMarkerCompleted"))
		{
			jLat = dr.getByName("IsMarkerCompleted");
			
			// Empty or "-1" gives NO_ROUTE, "1" gives COMPLETED, "0" gives IN_ROUTE, and anything
			// else gives 0, which equals NO_ROUTE_MARKER_TYPE; e.g. "2" ends up as no-route.
			if(CmnUtil.IsNullOrEmpty(jLat) || jLat.toString().equals("-1"))
				descr.PointType = NO_ROUTE_MARKER_TYPE;
			else
				if(jLat.toString().equals("1"))
					descr.PointType = COMPLETED_MARKER_TYPE;
				else
					if(jLat.toString().equals("0"))
						descr.PointType = IN_ROUTE_MARKER_TYPE;
					else
						descr.PointType = 0;
		}
		
		descr._outletDataKey = dr.getRowAsKey();
		
		return descr;
	}
	
	/**
	 * Takes the neighbour's type only when the neighbour is in a route and either belongs to the
	 * main person or this outlet is not yet in a route. Example: this IN_ROUTE, neighbour
	 * COMPLETED but not main, leaves this unchanged.
	 */
	public void setPointType(OutletDescription nearOutlet)
	{
		if(nearOutlet == null || !nearOutlet.inRoute() )
			return;
		
		if(nearOutlet.IsMainPersonRouteOutlet || !inRoute())
			setPointType(nearOutlet.PointType);
	}
	
	/**
	 * When fromLeftToRight is true, the outlet is marked in route, or completed when
	 * IsMarkerCompleted is "1". Otherwise only an outlet not in a route is reset, to the row's
	 * PointType or to no-route.
	 */
	public void setPointType(DataRow row, boolean fromLeftToRight)
	{
		if(fromLeftToRight)
		{
			if(row.isColumnExists("IsMarkerCompleted") && row.getByName("IsMarkerCompleted") != null )
				setPointType(row.getByName("IsMarkerCompleted").toString().equals("1")? COMPLETED_MARKER_TYPE:IN_ROUTE_MARKER_TYPE);
			else
				setPointType(IN_ROUTE_MARKER_TYPE);
		}
		else
		{
			if(!inRoute())
				if(row.isColumnExists("PointType") && !CmnUtil.IsNullOrEmpty(row.getByName("PointType")))
					setPointType((Integer)row.getByName("PointType"));
				else
					setPointType(NO_ROUTE_MARKER_TYPE);
		}
	}
	
	/**
	 * Setting NO_ROUTE on a main-person outlet clears the flag and sets MarkerAction to 0; any
	 * other type on such an outlet sets MarkerAction to 1. Other outlets keep their MarkerAction.
	 */
	public void setPointType(int pointType)
	{
		PointType = pointType;
		
		if(IsMainPersonRouteOutlet && pointType == NO_ROUTE_MARKER_TYPE)
		{
			IsMainPersonRouteOutlet = false;
			MarkerAction = 0;
		}
		else
			if(IsMainPersonRouteOutlet)
			{
				IsMainPersonRouteOutlet = true;
				MarkerAction = 1;
			}
	}
	
	/**
	 * Returns false for null or a different ClientAddressId, and true after merging. An incoming
	 * in-route entry replaces the names of an outlet not yet in a route, so only route persons are
	 * listed. The color follows the newcomer unless this outlet already belongs to the main
	 * person.
	 */
	public boolean updateFromDescription(OutletDescription newDescription)
	{
		boolean flag = false;
		
		if(newDescription == null || !ClientAddressId.equals(newDescription.ClientAddressId))
			return flag;
		
		if(newDescription.inRoute())
		{
			if(!inRoute())
				PersonsNames = null;
			
			addPerson(newDescription.PersonsNames);
			addCRMJobName(newDescription.CRMJobName);
		}
		
		if(!IsMainPersonRouteOutlet)
			PersonColorId = newDescription.PersonColorId;
		
		// The first main-person in-route entry takes over the person, data key, color and action;
		// later ones are ignored.
		if(!IsMainPersonRouteOutlet && newDescription.IsMainPersonRouteOutlet && newDescription.inRoute())
		{
			PersonId = newDescription.PersonId;
			_outletDataKey = newDescription._outletDataKey;
			PersonColorId = newDescription.PersonColorId;
			MarkerAction = newDescription.MarkerAction;
			IsMainPersonRouteOutlet = true;
			
			addCRMJobName(newDescription.CRMJobName);
		}
		
		setPointType(newDescription);
		flag = true;
		
		return flag;
	}
	
	public void addPerson(DataRow row)
	{
		if(row == null || !row.isColumnExists("PersonName"))
			return;
		
		Object value = row.getByName("PersonName");
		
		if(CmnUtil.IsNullOrEmpty(value))
			return;
		
		addPerson(value.toString());
	}
	
	/**
	 * Names are joined with ",\r\n"; a name is skipped when the existing text already contains it.
	 */
	private void addPerson(String person)
	{
		if(CmnUtil.IsNullOrEmpty(person))
			return;
		
		if(CmnUtil.IsNullOrEmpty(PersonsNames))
			PersonsNames = person;
		else
			if(!PersonsNames.contains(person))
				PersonsNames = PersonsNames +  ",\r\n" + person;
	}
	
	public void addCRMJobName(DataRow row)
	{
		if(row == null || !row.isColumnExists("CRMJobName"))
			return;
		
		Object value = row.getByName("CRMJobName");
		
		if(CmnUtil.IsNullOrEmpty(value))
			return;
		
		addCRMJobName(value.toString());
	}
	
	/**
	 * Same joining and contains-check as addPerson, applied to CRM job names.
	 */
	private void addCRMJobName(String jobName)
	{
		if(CmnUtil.IsNullOrEmpty(jobName))
			return;
		
		if(CmnUtil.IsNullOrEmpty(CRMJobName))
			CRMJobName = jobName;
		else
			if(!CRMJobName.contains(jobName))
				CRMJobName = CRMJobName +  ",\r\n" + jobName;
	}
	
	/**
	 * Job names are shown only for outlets in a route; otherwise the result is the empty string.
	 */
	public String getCRMJobNames()
	{
		return !inRoute()?CmnUtil.EmptyString:CRMJobName;
	}
	
	public Integer getPersonColorId()
	{
		return PersonColorId;
	}
	
	/**
	 * Clears the jobs and the main-person state, then drops to no-route; with the flag already
	 * false, setPointType leaves MarkerAction at 0.
	 */
	public void recreateInNoRouteOutlet()
	{
		CRMJobName = null;
		IsMainPersonRouteOutlet = false;
		MarkerAction = 0;
		setPointType(NO_ROUTE_MARKER_TYPE);
	}
	
	//состояния метки - определяем их тут...
	public static final int IN_ROUTE_MARKER_TYPE = 1001; 
	/**
	 * NO_ROUTE_MARKER_TYPE is 0, the same value the parser assigns for unrecognised
	 * IsMarkerCompleted text.
	 */
	public static final int COMPLETED_MARKER_TYPE = 1002;
	//Не используется в маршруте
	public static final int NO_ROUTE_MARKER_TYPE = 0;
}
