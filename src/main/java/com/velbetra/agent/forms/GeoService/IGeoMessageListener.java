/*
 * Callbacks through which a location task pushes fixes and reports completion.
 */
package com.velbetra.agent.forms.GeoService;

public interface IGeoMessageListener {
    public void onGeoTaskDataChanged(GeoTaskBase task, GeoInfo geoInfo);
    public void onGeoTaskCompleted(GeoTaskBase task);
}
