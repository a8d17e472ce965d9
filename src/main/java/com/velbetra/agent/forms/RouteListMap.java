package com.velbetra.agent.forms;

/**
 * The manager's route form with the map, working on the local database: route outlets come from
 * the route lines, other outlets from the visible map area (ClientAddressGeoLocation.SearchCAbyGL)
 * and search runs locally.
 */
public class RouteListMap extends RouteListMapBase {

	public RouteListMap() {
		super();
	}
}
