package de.braranex.avril.testing;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.db.DBHelper;
import de.braranex.avril.mqtt.MqttHandler;
import de.braranex.avril.sync.WorkOrderSyncAdapter;
import de.braranex.avril.sync.WorkOrderSyncService;
import de.braranex.avril.util.log.AvrilLog;

import androidx.core.content.FileProvider;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A device starts each app process with fresh statics; Robolectric keeps one class loader for many
 * tests. This rule gives each test the fresh process: the app's singletons, cached helpers, open
 * log file and FileProvider roots are cleared before it runs (the Application itself is already
 * created for the test).
 */
public class AppStatics extends ExternalResource {
    @Override
    protected void before() throws Exception {
        newProcess();
    }

    /** The statics as a new process of the app has them, before its Application.onCreate. */
    public static void newProcess() throws Exception {
        set(AvrilApplication.class, "dbHelper", null);
        set(DBHelper.class, "sQuestionnairesTable", null);
        set(DBHelper.class, "sProjectsTable", null);
        set(DBHelper.class, "sJobsTable", null);
        set(MqttHandler.class, "singleton", null);
        set(WorkOrderSyncService.class, "sSyncAdapter", null);
        set(WorkOrderSyncAdapter.class, "lastModifiedWorkOrderRemotely", 0L);
        set(WorkOrderSyncAdapter.class, "lastModifiedProject", 0L);
        set(WorkOrderSyncAdapter.class, "lastModifiedQuestionnaire", 0L);
        AvrilLog.writeLog = true;
        set(AvrilLog.class, "fos_log", null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
