package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.answerPrivacyPolicy;
import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.AppScreens.insertWorkOrder;
import static de.braranex.avril.testing.AppScreens.launch;
import static de.braranex.avril.ui.MainScreen.awaitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListAdapter;

import de.braranex.avril.R;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.WorkOrderListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class LauncherTest {
    @Rule
    public AppStatics appStatics = new AppStatics();

    private static String titleAt(WorkOrderListActivity activity, int position) {
        WorkOrderListFragment list = (WorkOrderListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListAdapter adapter = list.getListAdapter();
        Cursor row = (Cursor) adapter.getItem(position);
        return row.getString(row.getColumnIndexOrThrow("title"));
    }

    @Test
    public void launcherShowsTheInboxAndTheDoneListAfterTheSwitch() throws Exception {
        insertWorkOrder(11, "Older open order", false, 1_000L);
        insertWorkOrder(12, "Newer open order", false, 2_000L);
        insertWorkOrder(13, "Resolved order", true, 3_000L);

        WorkOrderListActivity activity = (WorkOrderListActivity) launch().get();
        answerPrivacyPolicy(true);

        assertEquals("Inbox", activity.getSupportActionBar().getTitle().toString());
        awaitRows(activity, 2);
        assertEquals("Newer open order", titleAt(activity, 0));
        assertEquals("Older open order", titleAt(activity, 1));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_done));
        idle();
        assertEquals("Done", activity.getSupportActionBar().getTitle().toString());
        awaitRows(activity, 1);
        assertEquals("Resolved order", titleAt(activity, 0));
    }
}
