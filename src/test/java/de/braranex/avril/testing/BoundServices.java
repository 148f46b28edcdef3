package de.braranex.avril.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part that Robolectric lacks: Context.bindService reaches the service the manifest
 * declares (Robolectric hands a null binder to the connection unless told which one to give).
 * E.g. every sync connects MQTT, whose client binds org.eclipse.paho.android.service.MqttService.
 */
public final class BoundServices {
    private BoundServices() {
    }

    /** Creates the service and gives its binder to every bindService for its component. */
    public static <T extends Service> T serve(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }
}
