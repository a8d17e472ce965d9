/*
 * Holds one leg's data as its producer sets it; steps are appended in call order, and getSteps
 * returns the live list rather than a copy.
 */
package com.velbetra.agent.forms.GoogleRouteJSONParser;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One leg of a route, between two waypoints: its name, length in metres, start point and steps.
 */
public class Segment
{
    private String name;
    private int length;
    private LatLng startPoint;
    /**
     * Created in the constructor and never replaced, so getSteps never returns null; a segment
     * with no steps added has an empty list.
     */
    private ArrayList<RouteStep> steps;

    public Segment()
    {
        steps = new ArrayList<RouteStep>();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getLength()
    {
        return length;
    }

    public void saveStartPoint(LatLng startPoint)
    {
        this.startPoint = startPoint;
    }

    public LatLng getStartPoint()
    {
        return startPoint;
    }

    public void addStep(RouteStep step)
    {
        // There is no null check, so a null step is stored as given.
        steps.add(step);
    }

    public ArrayList<RouteStep> getSteps()
    {
        return steps;
    }
}
