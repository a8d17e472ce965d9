package com.velbetra.agent.forms.GoogleRouteJSONParser;

import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.DataItem.DataRow;

import java.util.ArrayList;
import java.util.List;

public class Route 
{
    private ArrayList<LatLng> points;
    private ArrayList<Segment> segments;

    private String name;
    private int length;
    private int duration;
    private String copyright;
    private String warning;
    public int RouteNumberInDB; //Номер маршрута в БД
    private int[] waypointOrder;

    private DataRow _dataRow;

    /**
     * False until setVisible is called.
     */
    private boolean visible; //видимость маршрута

    public Route()
    {
        points = new ArrayList<LatLng>();
        segments = new ArrayList<Segment>();
    }
    
    /**
     * On the first call that finds the list empty, fills points from every step of every segment,
     * in order. Segments added after that are not reflected, and with no segments the result is an
     * empty list.
     */
    public List<LatLng> getPoints()
    {
    	if (points.size() == 0) setPointsArrayFromSegments();

        return points;
    }
    
    public void addSegment(Segment segment)
    {
        segments.add(segment);
    }

    public ArrayList<Segment> getSegments()
    {
        return segments;
    }

    public void setName(String name) 
    {
    	this.name = name;    	
    }
    
    public String getName() 
    {  	
    	return name;    	
    }
    
    public void setCopyright(String copyright)
    {
    	this.copyright = copyright;
    }
    
    public String getCopyright()
    {
    	return copyright;
    }
    
    /**
     * Warnings are appended, each followed by CRLF; getWarning returns null until the first one is
     * added.
     */
    public void addWarning(String warning)
    {
    	if (this.warning == null) this.warning = "";
    	this.warning += warning + "\r\n";
    }
    
    public String getWarning()
    {
    	return warning;
    }
    
    public void setLength(int length)
    {
    	this.length = length;
    }
    
    public int getLength()
    {
    	return length;
    }

    /** The time on the way in seconds, the sum of the steps' durations. */
    public void setDuration(int duration)
    {
    	this.duration = duration;
    }

    public int getDuration()
    {
    	return duration;
    }
    
    private void setPointsArrayFromSegments()
    {
    	for (Segment segment : segments)
    	{
       	 	for (RouteStep step : segment.getSteps())
       	 	{
       	 		points.addAll(step.getPoints());
       	 	}
    	}
    }

    /**
     * Stores a copy, so later changes to the caller's array do not affect this route;
     * getWaypointOrder returns the stored array itself.
     */
    public void setWaypointOrder(int[] waypointOrderArray)
    {
        waypointOrder = new int[waypointOrderArray.length];
        System.arraycopy(waypointOrderArray, 0, waypointOrder, 0, waypointOrderArray.length);
    }

    public int[] getWaypointOrder()
    {
        return waypointOrder;
    }

    public void setDataRow(DataRow dataRow)
    {
        _dataRow = dataRow;
    }

    public DataRow getDataRow()
    {
        return _dataRow;
    }

    public void setVisible(boolean value)
    {
        visible = value;
    }

    public boolean getVisible()
    {
        return visible;
    }
}
