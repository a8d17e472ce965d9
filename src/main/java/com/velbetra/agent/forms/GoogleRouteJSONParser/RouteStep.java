/*
 * Holds one step's data as its producer sets it. The points list only grows, through addPoints,
 * and getPoints returns the live list, so changes made through it show in the step.
 */
package com.velbetra.agent.forms.GoogleRouteJSONParser;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a segment: its distance in metres, the plain-text instruction, the encoded polyline
 * and the points decoded from it.
 */
public class RouteStep
{
    private int distance;
    private String instruction;
    private String polyline;
    /**
     * Created in the constructor and never replaced, so getPoints never returns null.
     */
    private ArrayList<LatLng> points;

    public RouteStep()
    {
        points = new ArrayList<LatLng>();
    }

    public void setDistance(int distance)
    {
        this.distance = distance;
    }

    public int getDistance()
    {
        return distance;
    }

    public void setInstruction(String instruction)
    {
        this.instruction = instruction;
    }

    public String getInstruction()
    {
        return instruction;
    }

    public void setPolyline(String polyline)
    {
        this.polyline = polyline;
    }

    public String getPolyline()
    {
        return polyline;
    }

    public void addPoints(List<LatLng> newPoints)
    {
        // A null list is ignored; new points are appended after those already held, in order.
        if (newPoints != null)
            points.addAll(newPoints);
    }

    public ArrayList<LatLng> getPoints()
    {
        return points;
    }
}
