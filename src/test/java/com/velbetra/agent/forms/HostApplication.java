package com.velbetra.agent.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.velbetra.agent.forms.GeoService.GeoService;
import com.velbetra.agent.forms.OnSyncService.OnlineService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The manifest's application as Robolectric hosts it, with the system's part of binding that
 * Robolectric leaves to its host: each service that the app binds is created and its binder handed
 * to the connection, as Android does on bindService. Robolectric looks the binder up when the app
 * binds, so it is handed over before the app's own start runs. Also the device's mock-location setting,
 * and a new process's empty FileProvider cache: the test runs share the library's classes, while
 * each run has its own storage folders.
 */
public class HostApplication extends MnApplication {

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A device's secure settings hold the mock-location switch ("0" when off); Robolectric's hold none.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // The geo service is bound by the app's own start; the others are bound by its screens,
        // which need the app's globals that the start builds.
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        services.add(handOver(GeoService.class));
        super.onCreate();
        services.add(handOver(OnlineService.class));
        services.add(handOver(SynchronizationService.class));
        for (ServiceController<? extends Service> controller : services) {
            controller.create();
        }
    }

    private ServiceController<? extends Service> handOver(Class<? extends Service> c) {
        ServiceController<? extends Service> controller = Robolectric.buildService(c);
        Intent intent = new Intent(this, c);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, c), controller.get().onBind(intent));
        return controller;
    }
}
