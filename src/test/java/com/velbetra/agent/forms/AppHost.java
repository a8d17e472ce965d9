package com.velbetra.agent.forms;

import static org.robolectric.Shadows.shadowOf;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would: the manifest's application, then the launcher activity, then
 * each activity that the current one starts. Settings (system properties):
 * app.clientId sets the agent; app.advancedSyncModes=true offers the Copy and Write-only sync modes; app.serverUrl / app.onlineServerUrl / app.directionsUrl point the app at the stand-in servers of stubs/;
 * app.click lists view id names to click in turn (e.g. btn_syncform,btnStartSession);
 * app.png names the picture of the screen reached (default target/app-screen.png).
 * Prints the visible texts of the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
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
        for (String id : clicks.split(",")) {
            if (id.isEmpty()) continue;
            int resId = current.getResources().getIdentifier(id, "id", current.getPackageName());
            current.findViewById(resId).performClick();
            ShadowLooper.idleMainLooper();
            current = follow(current);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + current.getClass().getName());
        printTexts(current.getWindow().getDecorView());
        writePng(current, System.getProperty("app.png", "target/app-screen.png"));
    }

    private static Activity follow(Activity current) {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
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
