/*
 * Builds and sends the map screen's online commands: outlets inside an area, one outlet's data,
 * filter settings, extra outlet info and adding a job schedule line. Each method creates a named
 * command, adds parameters and hands the reply to the caller's OnSyncClientDirect, so the caller
 * handles every result. Only the area request throws its errors; the other methods log them and
 * return.
 */
package com.velbetra.agent.forms.dataServices;

import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;

import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

public class OutletOnMapDataService extends BaseDataService {
	
	/**
	 * Used both for area queries and for refreshing a single point.
	 */
	public static final String STR_GetOutletsMethod = "GetOutletsOnMapFilter";
	public static final String STR_GetOutletMoreInfo = "GetOutletInfo";
	public static final String STR_AddCRMJobScheduleLineMethod="AddCRMJobScheduleLine";
	private static final String STR_GetFilterConfig = "GetMapFilters";

	public OutletOnMapDataService(OnSyncDirectConnector onSyncDirectConnector) {
		super(onSyncDirectConnector);
	}

	/**
	 * Sends the four corners of the widened area, in the order south-east, north-east, south-west,
	 * north-west, plus the filter table. Example: visible latitudes 10 to 12 and longitudes 20 to
	 * 24 give deltas 1 and 2, so the area spans latitudes 9 to 13 and longitudes 18 to 26.
	 */
	public void updateOutletsInMapBounds(LatLngBounds mapBounds, DataTable filterSet, OnSyncDirectConnector.OnSyncClientDirect outletController) throws IOException, OnSyncException, URISyntaxException {

		OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(STR_GetOutletsMethod);

		// the requested area extends beyond the visible bounds by this share of their span on each side
		double	updateAreaIncreaseFactor = 0.5;

		double longDelta = updateAreaIncreaseFactor * Math.abs(mapBounds.northeast.longitude-mapBounds.southwest.longitude);
		double latDelta = updateAreaIncreaseFactor * Math.abs(mapBounds.northeast.latitude-mapBounds.southwest.latitude);

		cmd.addParameter(ParamConverter.getByValue("Latitude1", mapBounds.southwest.latitude-latDelta));
		cmd.addParameter(ParamConverter.getByValue("Longitude1", mapBounds.northeast.longitude+longDelta));
		cmd.addParameter(ParamConverter.getByValue("Latitude2", mapBounds.northeast.latitude+latDelta));
		cmd.addParameter(ParamConverter.getByValue("Longitude2", mapBounds.northeast.longitude+longDelta));
		cmd.addParameter(ParamConverter.getByValue("Latitude3", mapBounds.southwest.latitude-latDelta));
		cmd.addParameter(ParamConverter.getByValue("Longitude3", mapBounds.southwest.longitude-longDelta));
		cmd.addParameter(ParamConverter.getByValue("Latitude4", mapBounds.northeast.latitude+latDelta));
		cmd.addParameter(ParamConverter.getByValue("Longitude4", mapBounds.southwest.longitude-longDelta));
		cmd.addParameter(ParamConverter.getByValue("FilterData", filterSet));

		// Unlike the other methods here, this one uses ExecOnlineCommandLast and lets errors reach
		// the caller.
		connector.ExecOnlineCommandLast(cmd, outletController);
	}


	/**
	 * Reuses the area method name with only a PointId parameter; errors thrown while sending are
	 * logged, not rethrown.
	 */
	public void refreshDataForPoint(String pointId, OnSyncDirectConnector.OnSyncClientDirect outletController) {

		OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(STR_GetOutletsMethod);

		try {

			cmd.addParameter(ParamConverter.getByValue("PointId", pointId));
			connector.ExecOnlineCommand(cmd, outletController, false);

		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			Log.e("OutletController", "Error online command", ex);
		}
	}


	/**
	 * Sends the filter command with no parameters.
	 */
	public void requestFilterConfig(OnSyncDirectConnector.OnSyncClientDirect onSyncClientDirect) {
		OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(STR_GetFilterConfig);

		try {
			connector.ExecOnlineCommand(cmd, onSyncClientDirect, false);

		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			Log.e("OutletController", "Error online command", ex);
		}
	}


	/**
	 * The point id is sent as ClientAddressId and the plan date as WorkDate.
	 */
	public void getMoreInfoForOutlet(String pointId, Date planDate, String personId, OnSyncDirectConnector.OnSyncClientDirect outletController) {
		OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(STR_GetOutletMoreInfo);

		try {

			cmd.addParameter(ParamConverter.getByValue("ClientAddressId", pointId));
			cmd.addParameter(ParamConverter.getByValue("PersonId", personId));
			cmd.addParameter(ParamConverter.getByValue("WorkDate",planDate));

			connector.ExecOnlineCommand(cmd, outletController, false);

		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			Log.e("OutletController", "Error online command", ex);
		}

	}

	/**
	 * Sends the plan date under PlanDate, while getMoreInfoForOutlet names it WorkDate.
	 */
	public void addCRMJobScheduleLine(String clientAddressId, Date planDate, String personId, String crmJobId, OnSyncDirectConnector.OnSyncClientDirect outletController)
	{
		OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(STR_AddCRMJobScheduleLineMethod);

		try {

			cmd.addParameter(ParamConverter.getByValue("ClientAddressId", clientAddressId));
			cmd.addParameter(ParamConverter.getByValue("PersonId", personId));
			cmd.addParameter(ParamConverter.getByValue("PlanDate",planDate));
			cmd.addParameter(ParamConverter.getByValue("CRMJobId",crmJobId));

			connector.ExecOnlineCommand(cmd, outletController, false);

		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			Log.e("OutletController", "Error online command", ex);
		}


	}


}
