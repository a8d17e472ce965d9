package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The sync stand-in on a copy of the shipped data, and the app driven from its launcher to a sync. */
public final class SyncedStart {
    /** The agents that the stand-in serves, one a workplace (Pars.PPCWorkPlaceId 0 to 3). */
    public static final String MANAGER = "1001", SUPERVISOR = "1002", TECHNICIAN = "1003", AUDIT = "1004";

    private SyncedStart() {
    }

    /** A copy of src/main/sync-data, since the stand-in writes into its folder. */
    public static File copyOfSyncData() throws IOException {
        return copyOf("src/main/sync-data");
    }

    /** A copy of the OnSync stand-in's sample data, since it writes into its folder. */
    public static File copyOfOnlineData() throws IOException {
        return copyOf("stubs/server/onsync-data");
    }

    private static File copyOf(String folder) throws IOException {
        File data = Files.createTempDirectory("data").toFile();
        Path from = new File(folder).toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                if (!p.equals(from)) Files.copy(p, data.toPath().resolve(from.relativize(p).toString()));
        }
        return data;
    }

    /** The settings file as the app reads it on start and at each session. */
    public static void configure(String serverUrl) throws IOException {
        configure(serverUrl, MANAGER);
    }

    /** The settings file for one agent (ManagerId). */
    public static void configure(String serverUrl, String clientId) throws IOException {
        configure(serverUrl, clientId, "");
    }

    /** The OnSync stand-in that the app reaches when a test brings none of its own; one for the run. */
    private static OnSyncServer online;

    /** The settings file with more keys, e.g. {@code <key name="OnlineServerUrl" value="..."/>}. */
    public static void configure(String serverUrl, String clientId, String moreKeys) throws IOException {
        if (!moreKeys.contains("OnlineServerUrl")) {
            if (online == null) {
                online = new OnSyncServer(0, copyOfOnlineData());
                online.start();
            }
            moreKeys += "<key name=\"OnlineServerUrl\" value=\"" + online.getUrl() + "\"/>";
        }
        File config = new File(Environment.getExternalStorageDirectory(), "VelbetraAgent/Configuration/velbetra.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<configuration><key name=\"ManagerId\" value=\"" + clientId + "\"/>"
                + "<key name=\"ServerUrl\" value=\"" + serverUrl + "\"/>" + moreKeys + "</configuration>").getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the stand-in on the data folder and points the app at it. */
    public static SyncServer serve(File data) throws IOException {
        return serve(data, MANAGER);
    }

    /** Starts the stand-in and points the app at it as the agent of one workplace. */
    public static SyncServer serve(File data, String clientId) throws IOException {
        SyncServer server = new SyncServer(0, data);
        server.start();
        configure(server.getUrl(), clientId);
        return server;
    }

    /** The stand-in that syncedStart started, until stopSynced. */
    private static SyncServer synced;

    /** A new install that ran one Full sync with the stand-in serving the data: its start screen. */
    static StartForm syncedStart(File data) throws Exception {
        return syncedStart(data, MANAGER);
    }

    /** A new install that ran one Full sync with the stand-in serving the data to the agent: its start screen. */
    static StartForm syncedStart(File data, String clientId) throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        synced = serve(data, clientId);
        StartForm start = launch();
        fullSync(openSync(start));
        return start;
    }

    /** Stops the stand-in of syncedStart and forgets the send queue. */
    static void stopSynced() throws Exception {
        synced.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** From the app's start: the launcher and the start screen it opens. */
    static StartForm launch() {
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        return Robolectric.buildActivity(StartForm.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** The sync screen, opened by the start screen's sync button. */
    static Synchronization openSync(StartForm start) {
        start.findViewById(R.id.btn_syncform).performClick();
        Synchronization sync = Robolectric.buildActivity(Synchronization.class, shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        return sync;
    }

    /** Picks Full in the mode dialog and confirms it. */
    static void chooseFull(Synchronization sync) {
        sync.findViewById(R.id.btnSelectMode).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Full.ordinal());
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses Start and waits for the dialog that the end of the session brings up. */
    static AlertDialog startAndWait(Synchronization sync) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        sync.findViewById(R.id.btnStartSession).performClick();
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            idle();
            Thread.sleep(50);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** One Full sync on the sync screen, which must end completed; its end confirmed, only the sync's own messages stay open. */
    static void fullSync(Synchronization sync) throws InterruptedException {
        chooseFull(sync);
        AlertDialog end = startAndWait(sync);
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), message(end));
        int before = ShadowDialog.getShownDialogs().size();
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        java.util.List<String> own = java.util.Arrays.asList(MnGlobals.str("preferences_success_load_settings"), MnGlobals.str("syncform_newmessagesexists"));
        for (android.app.Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
            if (d.isShowing() && d instanceof AlertDialog && !android.text.TextUtils.isEmpty(shadowOf((AlertDialog) d).getMessage()))
                org.junit.Assert.assertTrue(message((AlertDialog) d), own.contains(message((AlertDialog) d)));
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** A long press on a shown row of a list: the titles of the row's menu (Lib.QuickActions) and their items. */
    static java.util.LinkedHashMap<String, android.view.View> rowMenu(android.widget.ListView list, int row) {
        android.view.View view = list.getChildAt(row - list.getFirstVisiblePosition());
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        android.view.ViewGroup tracks = (android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        java.util.LinkedHashMap<String, android.view.View> items = new java.util.LinkedHashMap<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            android.widget.TextView title = (android.widget.TextView) tracks.getChildAt(i).findViewById(R.id.title);
            items.put(title.getText().toString(), (android.view.View) title.getParent());
        }
        return items;
    }

    /** Picks an item of a row's long-press menu by its title, in any case. */
    static void pick(android.widget.ListView list, int row, String title) {
        for (java.util.Map.Entry<String, android.view.View> item : rowMenu(list, row).entrySet())
            if (item.getKey().equalsIgnoreCase(title)) {
                item.getValue().performClick();
                idle();
                return;
            }
        throw new AssertionError(title);
    }

    /** Delivers the alarms set to fire now to the receivers they name, as the alarm service does. */
    static void fireAlarms(android.app.Application app) throws Exception {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            android.content.Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (shadowOf(alarm.operation).isBroadcastIntent())
                ((android.content.BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
            idle();
        }
    }

    /** Builds the form that the given one started, which must be of the given class. */
    static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> form) {
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(form, next).setup().get();
        idle();
        return activity;
    }

    /** Taps the action bar's home button: a form's accept logo, or the drawer's toggle. */
    static void tapHome(android.app.Activity form) {
        android.view.ViewGroup bar = (android.view.ViewGroup) form.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton && bar.getChildAt(i).isShown()) {
                bar.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("the action bar shows no home button");
    }

    /** Holds a finger on one shown item of a list past the long-press time; the menu dialog that this opened. */
    static AlertDialog longPress(android.view.ViewGroup list, int child) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        android.view.View item = list.getChildAt(child);
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2 * android.view.ViewConfiguration.getLongPressTimeout()));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        org.junit.Assert.assertNotSame("no menu opened", before, ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the action bar's operations link, which must be laid out on the screen, and the named operation in its list. */
    static void operation(MnBaseForm form, String name) {
        com.velbetra.agent.FormEngine.FormElement op = form.getFormManager().getElementByName(name);
        android.view.View link = op.getView();
        int[] at = new int[2];
        link.getLocationOnScreen(at);
        org.junit.Assert.assertTrue(name, link.isShown() && link.getWidth() > 0 && at[0] + link.getWidth() <= form.getResources().getDisplayMetrics().widthPixels);
        link.performClick();
        idle();
        android.widget.ListView rows = (android.widget.ListView) shadowOf(form.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) == op) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
                return;
            }
        throw new AssertionError(name + " is not in the operations list");
    }

    /** Scrolls the view into sight as a user would; it must then show on the screen. */
    static <V extends android.view.View> V reach(V view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        org.junit.Assert.assertTrue(view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.width() > 0);
        return view;
    }

    /** The texts that a view and its children show, each followed by "|". */
    static String shown(android.view.View view) {
        if (!view.isShown()) return "";
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.append(shown(((android.view.ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
