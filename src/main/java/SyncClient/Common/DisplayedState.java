/*
 * Keeps one shared set of labelled status rows for a sync progress display: agent id, status,
 * mode, session time, incoming and outgoing message, completed, command, processing and rows.
 * getCurrent creates the single instance on first use, and that builds every row with the
 * placeholder value "#". Each typed setter formats its value, usually logs it to standard output,
 * and writes it through SetValue, which may also call the registered listener. A display reads
 * getRows, which returns the rows in a fixed order; the row objects are shared, so later setter
 * calls change values seen through arrays already returned.
 */
package SyncClient.Common;

import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayedState {
    /**
     * Created by the first getCurrent call and returned by every later call.
     */
    private static DisplayedState instance = null;

    /**
     * Name is the label, fixed at creation; Value is overwritten in place by SetValue.
     */
    public class DisplayItem {
        public final String Name;
        public String Value;

        public DisplayItem(String name, String value) {
            this.Name = name;
            this.Value = value;
        }
    }

    /**
     * Called from SetValue on whatever thread called the setter.
     */
    public interface INotifyChange {
        void onChange();
    }


    /**
     * Keys into displayRows; every key a setter uses is registered in Initialize, and an
     * unregistered key would make SetValue fail on a null row.
     */
    private static final String AGENT_ID = "AgentId";
    private static final String STATUS = "Status";
    private static final String MODE = "Mode";
    private static final String SESSION_TIME = "SessionTime";
    private static final String INCOMING_MSG = "IncomingMsg";
    private static final String OUTGOING_MSG = "OutgoingMsg";
    private static final String ROWS = "Rows";
    private static final String PROCESSING = "Processing";
    private static final String COMMAND = "Command";
    private static final String COMPLETED = "Completed";
    /**
     * Set only by the enum overload of setSyncStatus, so the String overload changes the displayed
     * status but not what getSyncStatus returns.
     */
    private String syncStatus;
    /**
     * Starts at 0, so the first non-status change always notifies.
     */
    private long lastUpdateTime;


    private INotifyChange changedListener;


    private String processingCommand = "";
    private int processedRow = 0;


    /**
     * Both collections hold the same DisplayItem objects: the map for lookup by key, the list for
     * display order.
     */
    HashMap<String, DisplayItem> displayRows = new HashMap<>();
    ArrayList<DisplayItem> displayRowsOrdered = new ArrayList<>();

    private DisplayedState() {
        Initialize();
    }

    public static DisplayedState getCurrent() {
        if (instance == null)
            instance = new DisplayedState();
        return instance;
    }

    public void setChangedListener(INotifyChange value) {
        changedListener = value;
    }

    /**
     * The order of the adds is the order getRows returns, so Completed comes before Command,
     * Processing and Rows.
     */
    private void Initialize() {
        DisplayItem tmp;
        tmp = new DisplayItem(MnGlobals.str("sync_ManagerName"), "#");
        displayRows.put(AGENT_ID, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_DisplayStatus"), "#");
        displayRows.put(STATUS, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_DisplayMode"), "#");
        displayRows.put(MODE, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_SessionTime"), "#");
        displayRows.put(SESSION_TIME, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_IncomingMessages"), "#");
        displayRows.put(INCOMING_MSG, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_OutgoingMessages"), "#");
        displayRows.put(OUTGOING_MSG, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_Completed"), "#");
        displayRows.put(COMPLETED, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_Command"), "#");
        displayRows.put(COMMAND, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_Processing"), "#");
        displayRows.put(PROCESSING, tmp);
        displayRowsOrdered.add(tmp);

        tmp = new DisplayItem(MnGlobals.str("sync_Rows"), "#");
        displayRows.put(ROWS, tmp);
        displayRowsOrdered.add(tmp);

    }

    /**
     * The value is stored even when no notification fires, so a throttled change shows up on the
     * next notified change.
     */
    private void SetValue(String rowId, String value) {
        displayRows.get(rowId).Value = value;
        long currentTime = System.currentTimeMillis();
        // Status changes are reported at once, other rows at most once per second
        if (changedListener != null && (rowId.equals(STATUS) || currentTime -lastUpdateTime > 1000)) {

            changedListener.onChange();
            // The time is taken after onChange returns, so time spent in the listener counts
            // toward the one-second window.
            lastUpdateTime = System.currentTimeMillis();
        }

    }

    public void setOutgoingMsg(String value) {
        System.out.println("Outgoing message:" + value);
        SetValue(OUTGOING_MSG, value);

    }

    public void setIncomingMsg(String value) {
        System.out.println("Incoming message:" + value);
        SetValue(INCOMING_MSG, value);

    }

    public void setSyncStatus(String value) {
        System.out.println("Set status:" + value);
        SetValue(STATUS, value);
    }

    public void setSyncStatus(SyncSession.CompletionStatusEnum value) {
        syncStatus = value.toString();
        System.out.println("Sync status:" + value);

        SetValue(STATUS, syncStatus);
    }



    /**
     * Both arguments are milliseconds; 3725000 and 7200000 give "01:02:05 / 02:00:00".
     */
    public void SetTimeSession(long session, long totalSession) {

        String sessionTime = getElapsedTimeHoursMinutesSecondsString(session) + " / "
                + getElapsedTimeHoursMinutesSecondsString(totalSession);
        SetValue(SESSION_TIME, sessionTime);
    }

    public void setSyncMode(SyncSession.SessionModeEnum value) {
        // A value not matched by any case leaves the mode row as an empty string.
        String syncMode = "";
        switch (value) {
            case Short:
                syncMode = MnGlobals.str("sync_Short");
                break;
            case Standard:
                syncMode = MnGlobals.str("sync_Standard");
                break;
            case Full:
                syncMode = MnGlobals.str("sync_Full");
                break;
            case Copy:
                syncMode = MnGlobals.str("sync_Copy");
                break;
            case WOnly:
                syncMode = MnGlobals.str("sync_WOnly");
                break;
        }

        SetValue(MODE, syncMode);
    }

    public void setCommands(int value) {
        System.out.println("Set Commands:" + value);
        SetValue(COMMAND, "" + value);
    }

    public void setProgress(String value) {
        System.out.println("Set Progress:" + value);
        SetValue(COMPLETED, value);
    }

    public void setProcessedRow(int row) {
        System.out.println("Processed Row:" + row);
        processedRow = row;
        SetValue(ROWS, "" + processedRow);
    }

    public void setProcessingCommand(String command) {
        this.processingCommand = command;
        System.out.println("Processing command:" + command);
        SetValue(PROCESSING, command);
    }

    public void setManagerId(String clientId) {
        System.out.println("ManagerId:" + clientId);
        SetValue(AGENT_ID, clientId);
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public String getProcessingCommand() {
        return processingCommand;
    }

    public int getProcessedRow() {
        return processedRow;
    }

    /**
     * Returns a new array each call, but its elements are the live row objects.
     */
    public DisplayItem[] getRows() {

        return displayRowsOrdered.toArray(new DisplayItem[displayRowsOrdered.size()]);
    }

    public String getElapsedTimeHoursMinutesSecondsString(long elapsedTime) {
        // Builds the format "%02d", which pads each part to two digits.
        String format = String.format("%%0%dd", 2);
        elapsedTime = elapsedTime / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        // Hours are not wrapped at 24, so 360000000 ms gives "100:00:00".
        String hours = String.format(format, elapsedTime / 3600);

        return hours + ":" + minutes + ":" + seconds;
    }


}
