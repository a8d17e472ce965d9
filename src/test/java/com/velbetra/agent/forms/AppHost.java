package com.velbetra.agent.forms;

import static org.robolectric.Shadows.shadowOf;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would: the manifest's application, then the launcher activity, then
 * each activity that the current one starts. Settings (system properties):
 * app.clientId sets the agent; app.advancedSyncModes=true offers the Copy and Write-only sync modes; app.serverUrl / app.onlineServerUrl / app.directionsUrl point the app at the stand-in servers of stubs/;
 * app.click lists the steps to click in turn: a view id name of the screen (e.g. btn_syncform), else
 * a shown text: an item or button of the open dialog, or a view of the screen (e.g. Полная,Да), or
 * back; a screen that closes hands its result to the one below it, which is shown again; each
 * step waits up to app.wait ms (default 5000) for the next screen or dialog, e.g. the end of a sync;
 * app.png names the picture of the screen reached (default target/app-screen.png).
 * Prints the visible texts of the screen reached and of the dialogs open on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {PlatformTabHost.class, PlatformTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Parameters pars = MnGlobals.getInstance().Pars;
        if (System.getProperty("app.serverUrl") != null) pars.ServerUrl = System.getProperty("app.serverUrl");
        if (System.getProperty("app.clientId") != null) pars.ClientId = System.getProperty("app.clientId");
        if (System.getProperty("app.onlineServerUrl") != null) pars.OnlineServerUrl = System.getProperty("app.onlineServerUrl");
        if (System.getProperty("app.directionsUrl") != null) pars.DirectionsUrl = System.getProperty("app.directionsUrl");
        if (System.getProperty("app.advancedSyncModes") != null) pars.AdvancedSyncModesOn = Boolean.getBoolean("app.advancedSyncModes");
        pars.saveConfig();

        Activity current = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        current = follow(current);
        String clicks = System.getProperty("app.click", "");
        for (String step : clicks.split(",")) {
            if (step.isEmpty()) continue;
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click(current, step);
            long until = System.currentTimeMillis() + Long.getLong("app.wait", 5000);
            while (System.currentTimeMillis() < until && ShadowAlertDialog.getLatestAlertDialog() == before
                    && shadowOf(current).peekNextStartedActivity() == null) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            ShadowLooper.idleMainLooper();
            if (current.isFinishing() && shadowOf(current).peekNextStartedActivity() == null && !below.isEmpty()) {
                Activity closed = current;
                current = below.pop();
                try {
                    shadowOf(current).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // It was not started for a result.
                }
                ShadowLooper.idleMainLooper();
            }
            current = follow(current);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + current.getClass().getName());
        printTexts(current.getWindow().getDecorView());
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        writePng(current, System.getProperty("app.png", "target/app-screen.png"));
    }

    /** Clicks the view of that id name; else the open dialog's item or button, or the screen's view, that shows that text. */
    private static void click(Activity current, String step) {
        if (step.equals("back")) {
            current.onBackPressed();
            return;
        }
        int resId = current.getResources().getIdentifier(step, "id", current.getPackageName());
        if (resId != 0 && current.findViewById(resId) != null) {
            current.findViewById(resId).performClick();
            return;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            android.widget.ListView items = dialog.getListView();
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                if (step.equalsIgnoreCase(String.valueOf(items.getAdapter().getItem(i)))) {
                    shadowOf(dialog).clickOnItem(i);
                    return;
                }
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && step.equalsIgnoreCase(dialog.getButton(which).getText().toString())) {
                    dialog.getButton(which).performClick();
                    return;
                }
            }
        }
        View view = withText(current.getWindow().getDecorView(), step);
        if (view == null) throw new IllegalArgumentException("nothing to click shows " + step);
        view.performClick();
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The screens below the current one, the last shown first. */
    private static final java.util.ArrayDeque<Activity> below = new java.util.ArrayDeque<>();

    private static Activity follow(Activity current) {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            if (!current.isFinishing()) below.push(current);
            try {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(c, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
