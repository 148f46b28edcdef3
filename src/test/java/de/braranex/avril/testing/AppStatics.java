package de.braranex.avril.testing;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.db.DBHelper;
import de.braranex.avril.mqtt.MqttHandler;
import de.braranex.avril.sync.WorkOrderSyncAdapter;
import de.braranex.avril.sync.WorkOrderSyncService;
import de.braranex.avril.util.log.AvrilLog;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * A device starts each app process with fresh statics; Robolectric keeps one class loader for many
 * tests. This rule gives each test the fresh process: the app's singletons and cached helpers are
 * cleared before it runs.
 */
public class AppStatics extends ExternalResource {
    @Override
    protected void before() throws Exception {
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
        set(AvrilLog.class, "preferences", null);
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
