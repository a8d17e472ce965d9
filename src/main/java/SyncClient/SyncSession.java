/*
 * Runs one client-side synchronization session with the server and records its outcome.
 * StartSession prepares counters and the transport and sends StartSession. It reads the server's
 * SetParameters reply, then loops on RunCommands packets until the server sends StopSession. Each
 * RunCommands packet is either executed at once, with its results sent back as SaveResults
 * packets, or saved to disk and executed after StopSession. Progress flows into the shared
 * DisplayedState through the setters. A static CurrentSyncSession ties together the timer task,
 * StopSession and DoEvents. Every run ends in DoFinalSteps, which writes the result XML that the
 * next run reads back.
 */
package SyncClient;

import Common.CmnUtil;

import SyncClient.Common.BackupManager;
import SyncClient.Common.DisplayedState;
import SyncClient.Common.FileHelper;
import SyncClient.Common.SqlHelper;
import SyncClient.Common.SyncUtil;
import SyncClient.Exceptions.HttpSyncException;
import SyncClient.Exceptions.SyncException;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.SyncCommand.ResultSet;
import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncPacket.ClientReceiptData;
import SyncClient.SyncPacket.MessageType;
import SyncClient.SyncPacket.SaveResultData;
import SyncClient.SyncPacket.ServerReceiptData;
import SyncClient.SyncPacket.SetParametersData;
import SyncClient.SyncPacket.StartSessionData;
import SyncClient.SyncPacket.StopSessionData;
import SyncClient.SyncPacket.SyncPacket;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class SyncSession {
	private MnGlobals globals = MnGlobals.getInstance();
	/**
	 * Shared settings object; the constructor calls InitGlobalData on it before reading any backup
	 * values, and the session later writes server limits, data scheme and version into it.
	 */
	private Parameters globalData = MnGlobals.getInstance().Pars;

	/**
	 * Each constructor overwrites this, so DoEvents, the timer task and the executed-command
	 * accessors act on the most recently constructed session, not necessarily on this.
	 */
	public static SyncSession CurrentSyncSession; // singleton reference

	/**
	 * Replaced with a new instance at the start of each online command set and of the offline run;
	 * CreateResultSetPacket sends each of its string parts as one SaveResults packet.
	 */
	public ResultSet ResultSet; // used to save command results

	protected DisplayedState display;

	private SessionModeEnum mode;

	/**
	 * Message and byte counters are shown together as "messages / bytes"; SendPacket increments
	 * both message counts for every exchange.
	 */
	private int incomingBytesCount;
	private int outgoingBytesCount;
	private int commandsCount;
	private int outgoingMessagesCount;
	private int incomingMessagesCount;
	/**
	 * Created in InitSession and set to null by ResetSession, so SendPacket only works between
	 * those two calls.
	 */
	private ITransportClient httpClient;
	/**
	 * Times are milliseconds from System.currentTimeMillis; the two duration fields are refreshed
	 * once a second by the timer task, not at stop time.
	 */
	private long sessionStartTime;
	private long sessionStopTime;
	private long sessionDuration;
	private long OnlineStartTime;
	private long OnlineStopTime;
	private long OnlineDuration;
	private CompletionStatusEnum status;
	/**
	 * Online from a successful connection check until DoStopSession or ClientStopSession;
	 * DoProcessException and the timer task both branch on it.
	 */
	public PhaseEnum SessionPhase;
	private String transmissionMode;
	/**
	 * Session id carried over from the last result file; sent in the StartSession packet and
	 * written back to the result file when no new session id was received.
	 */
	private String PreviousSessionId;
	private int PercentComplete;
	private int IncomingPacketsCount;
	private int OutgoingPacketsCount;

	/**
	 * One Timer per instance; DoFinalSteps cancels only the task and purges, so the same timer can
	 * schedule the next session's task.
	 */
	private Timer timer = new Timer();

	private TimerTask timerTask;
	/**
	 * Parsed result file of the previous run; null until LoadPreviousSessionResult finds and
	 * parses the file.
	 */
	private Document previousResult;

	/**
	 * Stays null until the SetParameters reply supplies it, and is then stamped on every later
	 * packet.
	 */
	private String sessionId = null;
	/**
	 * Raised by StopSession and consumed by DoEvents, which clears it when it throws.
	 */
	private boolean userPressStop = false;
	public boolean IsStarted;
	/**
	 * True only inside StartSession's main try block; DoEvents throws an abort only while this is
	 * set, so a stop request during cleanup cannot interrupt it.
	 */
	private boolean IsExceptionSafeBlock = false;

	/**
	 * Number of packets saved for offline execution; they are stored under indices 0 to count-1
	 * and ExecuteOfflineCommands reloads the same indices.
	 */
	private int offlinePacketCount = 0;
	private String ProcessingCommand;
	private int CommandIndex;
	private int CommandsInSetCount;
	private String ObjectName;
	private int ProcessedRows;
	/**
	 * Incremented before every send, so the first packet of a session goes out as number 2 after
	 * InitSession resets this to 1.
	 */
	private int currentPacketIndex = 1;
	private boolean inCriticalSection = false;
	private int OverallExecutedCommandsCount;
	/**
	 * Total from the SetParameters reply; setExecutedCommads derives the progress percentage from
	 * it.
	 */
	private int OverallCommandsCount;
	private boolean UpgradeAfterSync=false;
	private boolean CloseWPAfterSync=false;

	/**
	 * Becomes true only when the server's StopSession reports a zero completion code; the
	 * constructor starts it false.
	 */
	private boolean onlinePhaseCompleted;

	public final boolean isOnlinePhaseCompleted() {
		return onlinePhaseCompleted;
	}

	public final boolean getInCriticalSection() {
		return inCriticalSection;
	}

	public final void setInCriticalSection(boolean value) {
		inCriticalSection = value;
	}

	/**
	 * The display is fetched before setMode, which writes to it; the new instance then becomes
	 * CurrentSyncSession.
	 */
	public SyncSession(SessionModeEnum mode) {
		display = DisplayedState.getCurrent();

		globalData.InitGlobalData();

		// Initializing instance of BackupManager
		BackupManager backupManager = new BackupManager(globalData.BackupPath);
		backupManager.BackupPoolSize = globalData.BackupPoolSize;
		backupManager.BackupQueueLength = globalData.BackupQueueSize;

		this.setMode(mode);

		CurrentSyncSession = this;

		onlinePhaseCompleted = false;
	}

	public final void setSessionDuration(long value) {
		// Called every second from the timer task, which pushes both the whole-session and the
		// online durations to the display.
		sessionDuration = value;
		display.SetTimeSession(sessionDuration, OnlineDuration);
	}

	public final SessionModeEnum getMode() {
		return this.mode;
	}

	public final void setMode(SessionModeEnum value) {
		// The display is updated before the field is stored.
		display.setSyncMode(value);
		this.mode = value;
	}

	public final void setConfigPath(String value) {
	}

	public final String getDataScheme() {
		return globalData.DataScheme;
	}

	public final void setDataScheme(String value) {
		globalData.DataScheme = value;
	}

	/**
	 * @return the status
	 */
	public final CompletionStatusEnum getStatus() {
		return status;
	}

	/**
	 * @param value
	 *            the status to set
	 */
	public final void setStatus(CompletionStatusEnum value) {
		status = value;
		// Error is not pushed here; DoStopSession and DoProcessException show their own error text
		// right after setting it.
		if (CompletionStatusEnum.Error != status) display.setSyncStatus(value);
	}

	public final String getTransmissionMode() {
		return transmissionMode;
	}

	/**
	 * @param value
	 *            the transmissionMode to set
	 */
	public final void setTransmissionMode(String value) {
		transmissionMode = value;
		// Shows "phase / text", so SessionPhase must already be set; InitSession assigns it before
		// its first call here.
		display.setSyncStatus(String.format("%1$s / %2$s", SessionPhase.toString(), value));
	}

	public final int getIncomingBytesCount() {
		return incomingBytesCount;
	}

	/**
	 * @param value
	 *            the incomingBytesCount to set
	 */
	public final void setIncomingBytesCount(int value) {
		incomingBytesCount = value;
		// Shown as "messages / bytes", for example 3 messages and 2048 bytes display as "3 /
		// 2048".
		display.setIncomingMsg(String.format("%1$s / %2$s", incomingMessagesCount, new Integer(value).toString()));
	}

	public final int getIncomingMessagesCount() {
		return incomingMessagesCount;
	}

	/**
	 * @param value
	 *            the incomingMessagesCount to set
	 */
	public final void setIncomingMessagesCount(int value) {
		incomingMessagesCount = value;
		display.setIncomingMsg(String.format("%1$s / %2$s", value, incomingBytesCount));
	}

	public final int getOutgoingBytesCount() {
		return outgoingBytesCount;
	}

	/**
	 * @param value
	 *            the outgoingBytesCount to set
	 */
	public final void setOutgoingBytesCount(int value) {
		outgoingBytesCount = value;
		display.setOutgoingMsg(String.format("%1$s / %2$s", outgoingMessagesCount, new Integer(value).toString()));
	}

	public final int getOutgoingMessagesCount() {
		return outgoingMessagesCount;
	}

	/**
	 * @param value
	 *            the outgoingMessagesCount to set
	 */
	public final void setOutgoingMessagesCount(int value) {
		outgoingMessagesCount = value;
		display.setOutgoingMsg(String.format("%1$s / %2$s", value, outgoingBytesCount));
	}

	public final int getCommandsCount() {
		return commandsCount;
	}

	/**
	 * @param value
	 *            the commandsCount to set
	 */
	public final void setCommandsCount(int value) {
		commandsCount = value;
		display.setCommands(commandsCount);
	}

	public final int getExecutedCommads() {
		// Reads through the static CurrentSyncSession rather than this instance.
		return CurrentSyncSession.OverallExecutedCommandsCount;
	}

	public final void setExecutedCommads(int value) {
		CurrentSyncSession.OverallExecutedCommandsCount = value;
		display.setCommands(value);
		// Integer division gives the percentage, for example 7 of 20 commands gives 7*100/20 = 35,
		// shown as "35%"; a zero total leaves the progress text unchanged and a negative total
		// shows "100%".
		if (CurrentSyncSession.OverallCommandsCount > 0) display.setProgress(String.format("%1$s%%", value * 100 / CurrentSyncSession.OverallCommandsCount));
		if (CurrentSyncSession.OverallCommandsCount < 0) display.setProgress("100%");
	}

	public SyncSession(SessionModeEnum mode, String velbetraVersion) {
		// Assigned after this(mode) has already run InitGlobalData, so this value is applied on
		// top of it.
		this(mode);
		globalData.VelbetraVersion = velbetraVersion;
	}

	public SyncSession(SessionModeEnum mode, String version, int encoding) {
		// Version and encoding are set after the chained constructor has called InitGlobalData.
		this(mode);
		globalData.VelbetraVersion = version;
		globalData.SessionEncoding = encoding;
	}

	/**
	 * Shows the previous run's stop time and outcome; for an Error outcome the stored
	 * TransmissionMode is shown, because that is where the error text was written. Any exception
	 * is logged and swallowed, so a missing or malformed file never blocks a new session.
	 */
	public final void LoadPreviousSessionResult() throws IOException {
		try {
			File previousResultFile = new File(globalData.SessionResultFile);
			if (previousResultFile.exists()) {
				previousResult = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(previousResultFile);
				Element resultSetNode = (Element) previousResult.getElementsByTagName("SyncSession.State").item(0);
				// The stop time is stored as milliseconds and turned back into a Date for display.
				Date dt = SyncUtil.Long2Date(Long.parseLong(resultSetNode.getAttribute("SessionStopTime")));

				String status = resultSetNode.getAttribute("CompletionStatusEnum");
				// The file stores the status through its localized toString, so it is compared
				// against Error's toString rather than the enum name.
				if (status.equals(CompletionStatusEnum.Error.toString())) {
					display.setSyncStatus(String.format("%1$s\r\n%2$s", dt.toLocaleString(), resultSetNode.getAttribute("TransmissionMode")));
				}else {
					display.setSyncStatus(String.format("%1$s\r\n%2$s", dt.toLocaleString(), status));
				}
			}
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}

	public void StartSession() throws Exception {
		StartSession(false);
	}

	public void StartSession(boolean repair) throws Exception {
		boolean IsBackupPerformed = false;

		try {
			this.IsStarted = true;
			this.IsExceptionSafeBlock = true;

			// Must run before InitSession, which reads previousResult to pick PreviousSessionId.
			LoadPreviousSessionResult();

			InitSession();

			// With backup disabled, any backup file left by an earlier run is removed from disk.
			if (globalData.UseBackupRestore) {
				BackupDatabase();
				// Set only after BackupDatabase returns, so DoFinalSteps never restores from a
				// backup that was not made.
				IsBackupPerformed = true;
			} else {
				File dbBackupFile = new File(globalData.DatabaseBackupFile);
				if (dbBackupFile.exists()) dbBackupFile.delete();
			}

			// 1. Send StartSession packet
			SyncPacket responsePacket = CreateStartSessionPacket();
			MessageType currentMessageType = responsePacket.PacketDescriptor.getPacketMessageType();
			if (responsePacket != null && currentMessageType == MessageType.SetParameters)
			{
				// 2. Read SetParameters packet and store required data
				this.sessionId = responsePacket.PacketDescriptor.getSessionId();
				// Server-chosen packet size and command limits are copied into the shared
				// parameters for this session.
				globalData.MaxResultSetSize = ((SetParametersData) responsePacket.getUserData()).MaxPacketSize;
				globalData.MaxResultSetItems = ((SetParametersData) responsePacket.getUserData()).MaxPacketCommands;
				LogHelper.ErrorWrite("-------------------------------------------------\r\nsessionId - " + this.sessionId);

				// 3. Send RequestCommands packet
				OverallCommandsCount = ((SetParametersData) responsePacket.getUserData()).OverallCommandsCount;
				OverallExecutedCommandsCount = 0;
				this.setTransmissionMode(MnGlobals.str("sync_request_commands"));

				responsePacket = CreateRequestPacket();
				currentMessageType = responsePacket.PacketDescriptor.getPacketMessageType();
				// Each pass handles one RunCommands packet; the reply to the online results or the
				// offline receipt becomes the next packet. Any other type throws on the same pass,
				// so a RequestCommands reply that is neither RunCommands nor StopSession fails at
				// once.
				while (currentMessageType != MessageType.StopSession)
				{
					// 5. Run commands from RunCommands packet.
					if (currentMessageType == MessageType.RunCommands) {
						if (!responsePacket.PacketDescriptor.RunOffline)
							responsePacket = RunOnlineCommand(responsePacket);
						else
							responsePacket = StoreOfflineCommand(responsePacket);
						currentMessageType = responsePacket.PacketDescriptor.getPacketMessageType();
					}

					// 6. Check StopSession packet
					if (currentMessageType == MessageType.StopSession) break;

					// 7. Check RunCommands packet
					if (currentMessageType != MessageType.RunCommands) throw new SyncException(MnGlobals.str("sync_invalid_command_sequence"));
				}
			}

			// 8. Check Stop session packet
			if (currentMessageType != MessageType.StopSession) throw new Exception(MnGlobals.str("sync_invalid_command_sequence"));

			// 9. Read SessionStop message
			DoStopSession(responsePacket);
		} catch (Exception ex) {
			// Exceptions are not rethrown; DoProcessException turns them into a Canceled or Error
			// status.
			DoProcessException(ex);
		} finally {
			// Runs even if DoProcessException throws, so the result file is always attempted.
			DoFinalSteps(IsBackupPerformed);
		}
	}

	/**
	 * The phase switches to Offline before offline execution. If ExecuteOfflineCommands then
	 * fails, DoProcessException sees Offline and does not send a second StopSession to the server.
	 */
	private void DoStopSession(SyncPacket responsePacket) throws Exception {
		this.httpClient.Disconnect();
		this.SessionPhase = PhaseEnum.Offline;
		this.OnlineStopTime = System.currentTimeMillis();

		// A completion code above zero means the server ended the session with an error, described
		// by its ErrorInfo.
		if (((StopSessionData) responsePacket.getUserData()).CompletionCode > 0) {
			this.setStatus(CompletionStatusEnum.Error);
			String errorMsg = String.format(MnGlobals.str("sync_server_error"), ((StopSessionData) responsePacket.getUserData()).ErrorInfo);
			LogHelper.ErrorWrite(errorMsg);
			this.setTransmissionMode(errorMsg);
		} else {
			this.setStatus(CompletionStatusEnum.Completed);
			this.onlinePhaseCompleted = true;

			try {
				// Offline execution may replace Completed with DBError or Error.
				ExecuteOfflineCommands();
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	/**
	 * Order matters here: the abort flag is cleared first and the timer task is stopped. The
	 * connections are closed next, then the result file is written with the final status and
	 * counters. Only after that is the database restored when a backup exists and the session did
	 * not complete. The saved session duration is the value from the last timer tick.
	 */
	private void DoFinalSteps(boolean isBackupPerformed) throws Exception {
		this.IsExceptionSafeBlock = false;
		this.sessionStopTime = System.currentTimeMillis();
		if (timerTask != null) timerTask.cancel();
		if (timer != null) timer.purge();
		ResetSession();

		SqlHelper.CloseConnection();
		CreateSyncSessionResult();

		if (status == CompletionStatusEnum.Completed) {
			// The exception log is emptied only after a fully completed session.
			LogHelper.ClearLogFile(globalData.ExceptionLogFile);
		}

		if (status != CompletionStatusEnum.Completed && globalData.UseBackupRestore && isBackupPerformed) {
			if (!this.RestoreDatabase()) {
			}
		}
		OnSessionStop();

	}

	/*
	 * Do exception processing: stops the online session on the server and shows the error state.
	 */
	private void DoProcessException(Exception ex) throws IOException, SyncException {
		// Cleared first so that DoEvents, wherever it is called, no longer throws an abort during
		// the steps below.
		IsExceptionSafeBlock = false;

		// For any exception other than HttpSyncException raised while Online, the client sends its
		// own StopSession so the server also ends the session.
		if (!(ex instanceof HttpSyncException) && this.SessionPhase == PhaseEnum.Online) {
			ClientStopSession(ex);
		}

		// A user abort is shown as Canceled without being logged; any other exception is logged
		// and shown with its message and class name.
		if (ex instanceof UserAbortException) {
			this.setStatus(CompletionStatusEnum.Canceled);
			display.setSyncStatus(ex.getMessage());
		} else {
			LogHelper.ExceptionWrite(ex);
			this.setStatus(CompletionStatusEnum.Error);
			String err = String.format(MnGlobals.str("sync_show_error"), ex.getMessage(), ex.getClass().getSimpleName());
			// show state
			display.setSyncStatus(err);

		}
	}

	/*
	 * Database restore is not supported; always reports failure.
	 */
	private boolean RestoreDatabase() {
		return false;
	}

	public void BackupDatabase() {
	}

	/**
	 * Writes a single SyncSession.State element holding the session's times, counters, status and
	 * ids. Null fields become empty strings. LoadPreviousSessionResult and InitSession later read
	 * SessionStopTime, CompletionStatusEnum, TransmissionMode, ManagerId and SessionId from it.
	 */
	private void CreateSyncSessionResult() throws IOException {

		StringWriter resultItemWriter = new StringWriter();
		XmlSerializer resultItem = Xml.newSerializer();
		resultItem.setOutput(resultItemWriter);

		resultItem.startTag("", "SyncSession.State");

		resultItem.attribute("", "SessionStartTime", Long.toString(this.sessionStartTime));
		resultItem.attribute("", "SessionStopTime", Long.toString(this.sessionStopTime));
		resultItem.attribute("", "SessionDuration", Long.toString(this.sessionDuration));
		resultItem.attribute("", "OnlineDuration", Long.toString(this.OnlineDuration));
		resultItem.attribute("", "OnlineStartTime", Long.toString(this.OnlineStartTime));
		resultItem.attribute("", "OnlineStopTime", Long.toString(this.OnlineStopTime));
		resultItem.attribute("", "SessionModeEnum", this.getMode().toString());
		resultItem.attribute("", "ManagerId", globalData.ClientId);

		// Without a new session id, for example when the server never answered StartSession, the
		// previous id is written again, so the next run sends the same PreviousSessionId.
		if (sessionId != null && !sessionId.equals("")) {
			resultItem.attribute("", "SessionId", sessionId);
		} else {
			resultItem.attribute("", "SessionId", PreviousSessionId == null ? "" : PreviousSessionId);
		}
		resultItem.attribute("", "CompletionStatusEnum", this.getStatus() == null ? "" : this.getStatus().toString());
		resultItem.attribute("", "Error", display.getSyncStatus());
		resultItem.attribute("", "PhaseEnum", SessionPhase == null ? "" : SessionPhase.toString());
		resultItem.attribute("", "PercentComplete", Integer.toString(PercentComplete));
		resultItem.attribute("", "TransmissionMode", this.getTransmissionMode() == null ? "" : this.getTransmissionMode());
		resultItem.attribute("", "ProcessingCommand", display.getProcessingCommand());
		resultItem.attribute("", "IncomingBytesCount", Integer.toString(this.getIncomingBytesCount()));
		resultItem.attribute("", "IncomingPacketsCount", Integer.toString(IncomingPacketsCount));
		resultItem.attribute("", "IncomingMessagesCount", Integer.toString(this.getIncomingMessagesCount()));
		resultItem.attribute("", "OutgoingBytesCount", Integer.toString(this.getOutgoingBytesCount()));
		resultItem.attribute("", "OutgoingPacketsCount", Integer.toString(OutgoingPacketsCount));
		resultItem.attribute("", "OutgoingMessagesCount", Integer.toString(this.getOutgoingMessagesCount()));
		resultItem.attribute("", "CommandsCount", Integer.toString(this.getCommandsCount()));
		resultItem.attribute("", "CommandsInSetCount", Integer.toString(CommandsInSetCount));
		resultItem.attribute("", "CommandIndex", Integer.toString(CommandIndex));
		resultItem.attribute("", "ProcessedRows", display.getProcessedRow() + "");
		resultItem.attribute("", "Started", "-1");
		resultItem.attribute("", "NewSaveMethod", "1");

		resultItem.endTag("", "SyncSession.State");

		resultItem.endDocument();
		resultItem.flush();
		resultItemWriter.close();

		FileHelper.SaveFileString(globalData.SessionResultFile, resultItemWriter.toString());
	}

	/*
	 * Execute offline commands
	 */
	private void ExecuteOfflineCommands() throws Exception {
		// With no stored packets or with SkipOfflineDbOp set, the status stays Completed as
		// DoStopSession left it.
		if (offlinePacketCount == 0 || globalData.SkipOfflineDbOp) return;

		ResultSet = new ResultSet();

		try {
			this.setTransmissionMode(MnGlobals.str("sync_run_commands"));
			// Stored packets are executed in the order they were saved, index 0 first.
			for (int i = 0; i < offlinePacketCount; i++) {
				SyncCommand.ExecuteCommandSet(SyncPacket.LoadPacket(i));
			}

			try {
				this.setTransmissionMode(MnGlobals.str("sync_run_check_db"));
				// An integrity failure is recorded as DBError and logged but not rethrown, so the
				// session ends normally with that status.
				SqlHelper.checkIntegrity();
			} catch (Exception ex) {
				this.setTransmissionMode(MnGlobals.str("sync_error_db"));
				this.setStatus(CompletionStatusEnum.DBError);
				LogHelper.ErrorWriteWithoutResultException("ERROR: Database was corrupted during sync session.");
			}

			// Completed is set only when the integrity check did not report DBError.
			if (!(this.status == CompletionStatusEnum.DBError)) {
				this.setTransmissionMode(MnGlobals.str("sync_session_completed"));
				this.setStatus(CompletionStatusEnum.Completed);
			}

		} catch (Exception ex) {
			// A SyncException stops the offline run with Error but is swallowed; any other
			// exception reaches StartSession's handler, which logs and shows it.
			this.setStatus(CompletionStatusEnum.Error);
			if (!(ex instanceof SyncException)) throw ex;
		} finally {
			// Create result sets even if an exception is thrown.
			ResultSet.CreateResultSets(true);
		}
	}

	/**
	 * Clears per-run state so the next StartSession begins fresh; a stop request made after the
	 * session ended is dropped here.
	 */
	private void ResetSession() {
		this.IsStarted = false;
		this.userPressStop = false;
		this.offlinePacketCount = 0;
		if (this.httpClient != null) this.httpClient.Disconnect();
		this.httpClient = null;
	}

	private void InitSession() throws Exception {
		// The SQL helper is prepared before the transport is created.
		SqlHelper.Init();
		this.httpClient = this.getTransportClient();
		globalData.UseCompression = false;

		this.sessionStartTime = System.currentTimeMillis();
		this.OnlineStartTime = System.currentTimeMillis();
		this.OnlineDuration = 0;
		this.sessionDuration = 0;
		// Counters and display fields are zeroed here so values from the previous run on the same
		// instance do not carry over.
		this.setStatus(CompletionStatusEnum.NotCompleted);
		this.SessionPhase = PhaseEnum.Online;

		this.incomingBytesCount = 0;
		this.IncomingPacketsCount = 0;
		this.incomingMessagesCount = 0;
		this.outgoingBytesCount = 0;
		this.OutgoingPacketsCount = 0;
		this.outgoingMessagesCount = 0;
		this.commandsCount = 0;
		this.currentPacketIndex = 1;

		display.setProcessedRow(0);
		display.setProcessingCommand("");
		display.setProgress("");
		display.setManagerId(globalData.ClientId);
		display.setSyncMode(this.getMode());

		if (previousResult != null) {
			Element resultSetNode = (Element) previousResult.getElementsByTagName("SyncSession.State").item(0);
			String previousManagerId = null;
			if (resultSetNode.getAttribute("ManagerId") != null) previousManagerId = resultSetNode.getAttribute("ManagerId");
			// The previous session id is taken only when the stored ManagerId matches the current
			// ClientId, so a result file written under another client id does not link the
			// sessions.
			if (previousManagerId == null || previousManagerId.equals(globalData.ClientId)) this.PreviousSessionId = resultSetNode.getAttribute("SessionId");
		}

		LogHelper.ClearLogFile(globalData.TransportLogFile);
		LogHelper.ClearLogFile(globalData.SqlLogFile);

		// Offline during the connection check, so a failure there does not make DoProcessException
		// send a StopSession over a connection that was never validated.
		this.SessionPhase = PhaseEnum.Offline;

		this.setTransmissionMode(MnGlobals.str("sync_check_connection"));
		this.httpClient.ValidateConnection();
		this.SessionPhase = PhaseEnum.Online;

		this.setTransmissionMode(MnGlobals.str("sync_start_session"));
		// Restarted after validation so the online duration excludes the connection check.
		this.OnlineStartTime = System.currentTimeMillis(); // correct start time of online part.

		// Runs on the Timer's own thread every second, starting after one second. Online time
		// advances only while the phase is Online, so it freezes once DoStopSession switches to
		// Offline.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (CurrentSyncSession.SessionPhase == PhaseEnum.Online) CurrentSyncSession.OnlineDuration = (System.currentTimeMillis() - CurrentSyncSession.OnlineStartTime);

				setSessionDuration(System.currentTimeMillis() - sessionStartTime);
			}
		};

		timer.scheduleAtFixedRate(timerTask, (long) 1000, (long) 1000);
	}

	/*
	 * Saves a packet marked for offline execution and acknowledges it to the server.
	 */
	private SyncPacket StoreOfflineCommand(SyncPacket sp) throws IOException, SyncException, UserAbortException {
		this.setTransmissionMode(MnGlobals.str("sync_store_packet"));

		// The packet is stored under the current count, which is then incremented, so the indices
		// run 0, 1, 2 in arrival order.
		sp.SavePacket(offlinePacketCount);

		offlinePacketCount++;

		this.setTransmissionMode(MnGlobals.str("sync_send_request"));
		// The server's reply to this receipt becomes the next packet handled by the StartSession
		// loop.
		return CreateClientReceiptPacket();
	}

	/*
	 * Executes a command set online (RunOffline = false) and sends the results to the server.
	 * If the server stops the session meanwhile, its StopSession packet is returned directly.
	 */
	private SyncPacket RunOnlineCommand(SyncPacket sp) throws Exception {

		this.setTransmissionMode(MnGlobals.str("sync_run_commands"));

		// A fresh result set per command set, so only this set's results are sent.
		this.ResultSet = new ResultSet();

		try {
			// While the set is unfinished, a ClientReceipt fetches the next part from the server.
			// On the early StopSession return, the finally block still builds the result sets but
			// nothing is sent.
			while (!SyncCommand.ExecuteCommandSet(sp)) // return true if all comands executed
			{
				sp = this.CreateClientReceiptPacket();
				if (sp.getUserData() instanceof StopSessionData) return sp;
			}
		} catch (Exception ex) {
			// A SyncException ends execution, but the results gathered so far are still sent;
			// other exceptions propagate.
			if (!(ex instanceof SyncException)) throw ex;
		} finally {
			this.ResultSet.CreateResultSets(false);
		}

		this.setTransmissionMode(MnGlobals.str("sync_send_request"));
		return CreateResultSetPacket();
	}

	// This method sends stop session packet to the server in case when some exception
	// occured and normal session termination was impossible.
	private void ClientStopSession(Throwable ex) throws IOException, SyncException {
		// Completion code 1 marks a client-side failure. The message falls back to the exception's
		// toString when it has no text. Any Throwable here is caught and shown as a message, so
		// cleanup in StartSession continues.
		try {
			SyncPacket sp = new SyncPacket(MessageType.StopSession, this.sessionId);
			((StopSessionData) sp.getUserData()).CompletionCode = 1;
			String msg = ex.toString();
			if (!SyncUtil.IsNullOrEmpty(ex.getMessage())) msg = ex.getMessage();
			((StopSessionData) sp.getUserData()).ErrorInfo = msg;
			SyncPacket responsePacket = this.SendPacket(sp);

			this.SessionPhase = PhaseEnum.Offline;
			if (responsePacket.PacketDescriptor.getPacketMessageType() == MessageType.StopSession) {
				if (((StopSessionData) responsePacket.getUserData()).CompletionCode > 0) {
					this.setTransmissionMode(String.format(MnGlobals.str("sync_server_error"), ((StopSessionData) responsePacket.getUserData()).ErrorInfo));
				} else {
					this.setTransmissionMode(MnGlobals.str("sync_session_completed"));
				}
			} else {
				this.setTransmissionMode(String.format(MnGlobals.str("sync_server_return"), responsePacket.PacketDescriptor.getPacketMessageType().toString()));
			}
		} catch (Throwable e) {
			this.setTransmissionMode(MnGlobals.str("sync_cant_complete_normally"));
		}
	}

	// Requests the running session to stop; the request is picked up by DoEvents.
	public void StopSession() {
		// Only raises the flag; nothing stops until DoEvents is called while the session's main
		// block is running.
		if (this.IsStarted && !this.userPressStop) {
			this.userPressStop = true;
		}
	}

	private void OnSessionStop() {
	}

	/**
	 * Parts before the last must be answered with ServerReceipt; a StopSession reply ends the
	 * sending early and any other reply throws. The reply to the last part is returned whatever
	 * its type, for example with three parts the third reply decides the next step in
	 * StartSession.
	 */
	private SyncPacket CreateResultSetPacket() throws IOException, SyncException, UserAbortException {
		int index = 0;
		SyncPacket rp = null;

		for (String resultSetPart : this.ResultSet) { // each result set part is a packet
			index++;
			SyncPacket sp = new SyncPacket(MessageType.SaveResults, this.sessionId);
			sp.setUserData(new SaveResultData());

			((SaveResultData) sp.getUserData()).SetRawData(resultSetPart);

			rp = SendPacket(sp);

			if (rp.getUserData() instanceof ServerReceiptData) continue;

			if (index < this.ResultSet.Count) {
				if (rp.getUserData() instanceof StopSessionData)
					break;
				else
					throw new SyncException(MnGlobals.str("sync_brocken_packet_sequence"));
			}
		}
		return rp;
	}

	private SyncPacket CreateRequestPacket() throws IOException, SyncException, UserAbortException {
		SyncPacket startPacket = new SyncPacket(MessageType.RequestCommands, this.sessionId);
		return SendPacket(startPacket);
	}

	private SyncPacket CreateClientReceiptPacket() throws IOException, SyncException, UserAbortException {
		// Both fields are sent as "0".
		SyncPacket pkt = new SyncPacket(MessageType.ClientReceipt, this.sessionId);
		((ClientReceiptData) pkt.getUserData()).ResultCode = "0";
		((ClientReceiptData) pkt.getUserData()).ErrorInfo = "0";
		return SendPacket(pkt);
	}

	private SyncPacket CreateStartSessionPacket() throws IOException, SyncException, UserAbortException {
		SyncPacket startPacket = new SyncPacket(MessageType.StartSession, this.sessionId);

		((StartSessionData) startPacket.getUserData()).CurrentSessionMode = this.getMode();
		((StartSessionData) startPacket.getUserData()).PreviousSessionId = this.PreviousSessionId;

		return SendPacket(startPacket);
	}

	/**
	 * Each call is one request and one reply, so both message counts rise by one. Byte counts come
	 * from the transport after the exchange, and the byte setters refresh the display with the new
	 * message counts. A transport exception leaves all counters unchanged.
	 */
	private SyncPacket SendPacket(SyncPacket pkt) throws IOException, SyncException, UserAbortException {
		currentPacketIndex++;
		pkt.PacketDescriptor.Number = currentPacketIndex;
		SyncPacket sp = this.httpClient.SendPacket(pkt);

		this.outgoingMessagesCount++;
		this.incomingMessagesCount++;

		this.setOutgoingBytesCount(this.outgoingBytesCount + this.httpClient.getOutgoingPacketSize());
		this.setIncomingBytesCount(this.incomingBytesCount + this.httpClient.getIncomingPacketSize());

		return sp;
	}

	public static void DoEvents() throws UserAbortException {
		// Consumes the flag before throwing, so one stop request raises at most one abort.
		if (CurrentSyncSession.userPressStop && CurrentSyncSession.IsExceptionSafeBlock) {
			CurrentSyncSession.userPressStop = false;
			throw new UserAbortException();
		}
	}

	/**
	 * toString returns localized text, which appears in the status display and in the result file.
	 */
	public enum PhaseEnum {
		Online {
			@Override
			public String toString() {
				return MnGlobals.str("sync_phase_online");
			}
		},
		Offline {
			@Override
			public String toString() {
				return MnGlobals.str("sync_phase_offline");
			}
		}
		
	}

	/**
	 * toString returns localized text; the result file stores this text and
	 * LoadPreviousSessionResult compares against it.
	 */
	public enum CompletionStatusEnum {
		Completed {
			@Override
			public String toString() {
				return MnGlobals.str("sync_completion_status_completed");
			}
		},
		NotCompleted {
			@Override
			public String toString() {
				return MnGlobals.str("sync_completion_status_not_completed");
			}
		},
		Canceled {
			@Override
			public String toString() {
				return MnGlobals.str("sync_completion_status_canceled");
			}
		},
		Error {
			@Override
			public String toString() {
				return MnGlobals.str("sync_completion_status_error");
			}
		},
		DBError {
			@Override
			public String toString() {
				return MnGlobals.str("sync_completion_status_db_error");
			}
		}
	}

	private ITransportClient getTransportClient() throws URISyntaxException {
		String baseSyncUrl = MnGlobals.getInstance().Pars.ServerUrl;
		// The check is case-insensitive, so a server URL whose path contains "Request" selects the
		// repeatable client; an empty or null URL gets the plain client.
		if (!CmnUtil.IsNullOrEmpty(baseSyncUrl) && baseSyncUrl.toLowerCase().contains("request")) {
			return new SyncHttpClientRepeatable();
		} else {
			return new SyncHttpClient();
		}
	}

	/**
	 * Sent to the server in the StartSession packet and written to the result file.
	 */
	public enum SessionModeEnum {
		Short, Standard, Full, Copy, WOnly
	}

}
