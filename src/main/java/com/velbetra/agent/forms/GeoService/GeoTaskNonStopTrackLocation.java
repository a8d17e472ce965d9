package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;

import android.content.Context;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

import java.util.Calendar;

/**
 * Records the agent's track into the TrackData table for as long as tracking is switched on; the
 * task never completes by itself, only a cancel ends it.
 *
 * Each fix within the accuracy target is written to the "current" line of the day. A better fix
 * within LocationGetInterval updates that line; after the interval a new line is started, but in
 * the mode without periodic saving only when the agent moved at least LocationGetDistance metres
 * from the current line's point. Every LocationSendInterval the finished lines are put into a
 * packet and sent to the server with the upload method; the packets the server received are
 * deleted. Start and cancel of the task and completed-visit locations get their own lines, marked
 * by their data source.
 */
public class GeoTaskNonStopTrackLocation extends GeoTaskBase implements OnSyncDirectConnector.OnSyncClientDirect {

	public SQLTrackHelper sqlHelper;

	/**
	 * Minimal time between two track lines, in ms.
	 */
	public int LocationGetInterval = 60 * 1000;

	/**
	 * Time between two uploads, in ms.
	 */
	public int LocationSendInterval = 10 * 60 * 1000;

	public Integer PacketsInSendBatch = 10;

	/**
	 * Minimal distance between two track lines, in metres (mode without periodic saving).
	 */
	public Integer LocationGetDistance = 0;

	/**
	 * True: a new line every LocationGetInterval wherever the agent is. False: only after moving.
	 */
	public boolean onSaveLocationTrackPeriodically = false;

	private final String uploadMethodName;
	private final MADataContext formContext;
	private final Context appContext;

	private Integer currentLineNumber = null;
	private String currentTrackDate = null;
	private GeoInfo currentLineGeoInfo = null;
	private long currentLineStartTime = 0;

	private int sendElapsedTime = 0;
	private boolean isSending = false;
	private Integer sendingPacketNumber = null;
	private int sendingBatch = 0;

	public GeoTaskNonStopTrackLocation(String groupName, String taskId, int accuracy, String uploadMethodName, MADataContext formContext, Context appContext) {
		super(groupName, taskId, GeoTaskBase.TYPE_SAVE_LOCATION, accuracy);
		this.uploadMethodName = uploadMethodName;
		this.formContext = formContext;
		this.appContext = appContext;
	}

	private String getPersonId() {
		Object value = formContext == null ? null : formContext.get("PersonId");
		return value == null ? null : value.toString();
	}

	private static String getTrackDate(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return CmnUtil.DateToSQLString(CmnUtil.createDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
	}

	@Override
	protected void onStart() {
		setStartTime(Calendar.getInstance().getTimeInMillis());
		insertMarkerLine(GeoInfo.SOURCE_START_NON_STOP_TRACK_TASK, null, null);
	}

	@Override
	protected void onCancel() {
		insertMarkerLine(GeoInfo.SOURCE_CANCEL_NON_STOP_TRACK_TASK, null, null);
		currentLineNumber = null;
	}

	/**
	 * Adds the location saved for a completed visit to the track as a line of its own (data
	 * source 4). Without a fix the line has no coordinates.
	 */
	public void saveScheduleCompleteLocationInTrackDatabase(GeoInfo geoInfo, Long locationTime, String locationStatus) {
		GeoInfo lineInfo = copyOf(geoInfo);
		lineInfo.dataSource = GeoInfo.SOURCE_SCHEDULE_COMPLETE_LOCATION;
		insertLine(lineInfo, locationTime, locationStatus);
	}

	private void insertMarkerLine(int dataSource, Long locationTime, String locationStatus) {
		GeoInfo lineInfo = copyOf(lastGeoInfo);
		lineInfo.dataSource = dataSource;
		lineInfo.Time = Calendar.getInstance().getTimeInMillis();
		insertLine(lineInfo, locationTime, locationStatus);
	}

	private static GeoInfo copyOf(GeoInfo geoInfo) {
		GeoInfo copy = new GeoInfo();
		if (geoInfo != null) {
			copy.Latitude = geoInfo.Latitude;
			copy.Longitude = geoInfo.Longitude;
			copy.Accuracy = geoInfo.Accuracy;
			copy.Time = geoInfo.Time;
			copy.dataSource = geoInfo.dataSource;
			copy.infoType = geoInfo.infoType;
			copy.isMockLocationEnabled = geoInfo.isMockLocationEnabled;
		} else {
			copy.Time = Calendar.getInstance().getTimeInMillis();
		}
		return copy;
	}

	/**
	 * Inserts a new line of the day; returns its number, or null when it could not be written.
	 */
	private Integer insertLine(GeoInfo geoInfo, Long locationTime, String locationStatus) {
		if (sqlHelper == null)
			return null;
		String personId = getPersonId();
		String trackDate = getTrackDate(geoInfo.Time);
		try {
			sqlHelper.checkDataBase();
			Integer lineNumber = sqlHelper.getNextLineNumber(personId, trackDate);
			if (lineNumber == null)
				lineNumber = 0;
			sqlHelper.insertLocationData(personId, trackDate, lineNumber, locationTime, locationStatus, geoInfo);
			return lineNumber;
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			return null;
		}
	}

	@Override
	protected void doLocationChangedActions(GeoInfo geoInfo) {
		if (geoInfo == null || geoInfo.Accuracy < 1.0f)
			return;
		// A mock location is not recorded.
		if (geoInfo.isMockLocationEnabled)
			return;

		lastGeoInfo = geoInfo;
		if (geoInfo.Accuracy > accuracy)
			return;

		// A usable fix arrived: the timeout starts again.
		setStartTime(startTime);

		long now = geoInfo.Time;
		boolean isNewDay = currentTrackDate == null || !currentTrackDate.equals(getTrackDate(now));
		boolean isIntervalPassed = currentLineNumber == null || isNewDay || now - currentLineStartTime >= LocationGetInterval;

		if (isIntervalPassed && (currentLineNumber == null || isNewDay || onSaveLocationTrackPeriodically || isMovedFromCurrentLine(geoInfo))) {
			Integer lineNumber = insertLine(geoInfo, null, GeoTaskSaveLocation.STR_COMPLETE_SUCCESS);
			if (lineNumber != null) {
				currentLineNumber = lineNumber;
				currentTrackDate = getTrackDate(now);
				currentLineGeoInfo = geoInfo;
				currentLineStartTime = now;
			}
		} else if (currentLineNumber != null && !isIntervalPassed && geoInfo.Accuracy < currentLineGeoInfo.Accuracy) {
			// A more accurate fix within the interval replaces the current line's point.
			try {
				sqlHelper.updateLocationData(getPersonId(), currentTrackDate, currentLineNumber, null, GeoTaskSaveLocation.STR_COMPLETE_SUCCESS, geoInfo);
				currentLineGeoInfo = geoInfo;
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
	}

	private boolean isMovedFromCurrentLine(GeoInfo geoInfo) {
		int minDistance = LocationGetDistance == null ? 0 : LocationGetDistance;
		if (currentLineGeoInfo == null || minDistance <= 0)
			return true;
		return CmnUtil.getGeoDistance(currentLineGeoInfo.Latitude, currentLineGeoInfo.Longitude, geoInfo.Latitude, geoInfo.Longitude) >= minDistance;
	}

	/**
	 * No usable fix within the timeout: the task keeps running and waits again.
	 */
	@Override
	protected void onTimeout() {
		setStartTime(startTime);
	}

	@Override
	public void updateElapsedTime(int amount) {
		super.updateElapsedTime(amount);
		sendElapsedTime += amount;
		if (sendElapsedTime >= LocationSendInterval) {
			sendElapsedTime = 0;
			sendTrackData();
		}
	}

	/**
	 * Puts the finished lines into a new packet and sends the newest packets (at most
	 * PacketsInSendBatch back) to the server. Only one upload runs at a time.
	 */
	public void sendTrackData() {
		if (sqlHelper == null || isSending || CmnUtil.IsNullOrEmpty(uploadMethodName))
			return;
		try {
			sqlHelper.checkDataBase();
			Integer packetNumber = sqlHelper.getNextPacketNumber();
			sqlHelper.markDataForSend(getPersonId(), currentTrackDate, currentLineNumber, packetNumber);
			sqlHelper.updateServerPacketNumber(0);

			Integer packetForSend = sqlHelper.getPacketNumberForSend();
			if (packetForSend == null || packetForSend == 0)
				return;
			int batch = PacketsInSendBatch == null ? 0 : PacketsInSendBatch;
			DataTable trackData = sqlHelper.getDataForSend(packetForSend, batch);
			if (trackData == null || trackData.Rows().size() == 0)
				return;

			OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(uploadMethodName);
			cmd.addParameter(ParamConverter.getByValue("PersonId", getPersonId()));
			cmd.addParameter(ParamConverter.getByValue("TrackData", trackData));

			sendingPacketNumber = packetForSend;
			sendingBatch = batch;
			isSending = true;
			new OnSyncDirectConnector(appContext).ExecOnlineCommand(cmd, this, false);
		} catch (Exception ex) {
			isSending = false;
			LogHelper.ExceptionWrite(ex);
		}
	}

	@Override
	public void commandReceived(OnSyncCommand cmd) {
		isSending = false;
		try {
			sqlHelper.deleteSendedData(sendingPacketNumber, sendingBatch);
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}

	@Override
	public void commandError(Object key, Exception exception) {
		// The packets stay in the table and go with the next upload.
		isSending = false;
		LogHelper.ExceptionWrite(exception);
	}

	@Override
	public void progressMax(Long progressMax) {
	}

	@Override
	public void progressCurrent(Long progressCurrent) {
	}

	/**
	 * The task never sleeps.
	 */
	@Override
	protected boolean tryToWakeUp() {
		return true;
	}

	@Override
	public void onSyncSessionStopped() {
	}
}
