/*
 * Robolectric UI tests that open a work order's details from the main list screen and check what
 * they show and what their buttons, menu items and attachments do. Each test seeds rows through
 * the AppScreens helpers (insertWorkOrder, updateWorkOrder) and starts the main screen. It then
 * taps a row by its raw title and reads views of whichever fragment the container holds, through
 * the shown, view and text helpers. Effects are checked back in the database with workOrder(id),
 * and in the intents, toasts and popups that Robolectric records.
 */
package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.addAccount;
import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.AppScreens.insertWorkOrder;
import static de.braranex.avril.testing.AppScreens.startMainScreen;
import static de.braranex.avril.testing.AppScreens.tap;
import static de.braranex.avril.testing.AppScreens.updateWorkOrder;
import static de.braranex.avril.testing.AppScreens.workOrder;
import static de.braranex.avril.ui.MainScreen.click;
import static de.braranex.avril.ui.MainScreen.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.BackgroundTasks;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.SurveyActivity;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.WorkOrderDetailsFragment;
import de.braranex.avril.ui.fragment.WorkOrderEditableDetailsFragment;
import de.braranex.avril.ui.fragment.WorkOrderListFragment;
import de.braranex.avril.util.AttachmentsHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A work order's details: shown from the list, resolved, navigated to, its attachments, edited. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class WorkOrderDetailsTest {
    /**
     * JUnit rule applied around each test in this class.
     */
    @Rule
    public AppStatics appStatics = new AppStatics();

    /**
     * Robolectric's application, used for string resources, the content resolver and the shadows
     * that record popups and checked activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void queueBackgroundTasks() {
        // Runs before every test; the attachments test later calls BackgroundTasks.runAll() before
        // it reads the list that background work fills.
        BackgroundTasks.queue();
    }

    /**
     * In the one-pane layout this container holds either the list or the details, so tests can
     * tell which screen is up by the fragment's type.
     */
    private static Fragment shown(WorkOrderListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Generic so callers can assign without a cast; a wrong target type fails with a
     * ClassCastException at the assignment, and an id missing from the shown fragment's view gives
     * null.
     */
    private static <T extends View> T view(WorkOrderListActivity activity, int id) {
        return shown(activity).getView().findViewById(id);
    }

    /**
     * Compares the rendered text as a plain String, so titles stored with HTML tags are checked
     * without their markup.
     */
    private static String text(WorkOrderListActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Robolectric's drawable shadow keeps the resource id a drawable was created from, which lets
     * icons be compared with R.drawable constants.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * True only when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options; other
     * bits don't matter.
     */
    private static boolean upArrowShown(WorkOrderListActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void tappedRowShowsItsDetailsInOnePaneAndClearsItsModifiedFlagUntilUpReturnsToTheList() throws Exception {
        // The title carries HTML tags: the list is tapped by this raw string, while the details
        // are expected to show it without the tags.
        long id = insertWorkOrder(41, "Pump <b>check</b>", false, 1_600_000_000_000L);
        // The modified flag starts at 1 so the test can see that opening the details resets it to
        // 0.
        updateWorkOrder(id, "modified", 1, "description", "Check the <i>pump</i>", "address", "Main <b>Street</b> 1");
        // Fills customField1 through customField24, so both the first and the last custom view can
        // be checked.
        for (int field = 1; field <= 24; field++) {
            updateWorkOrder(id, "customField" + field, "Field " + field);
        }
        WorkOrderListActivity activity = startMainScreen().get();
        // The list alone shows no up arrow.
        assertFalse(upArrowShown(activity));

        tap(activity, "Pump <b>check</b>");

        assertTrue(shown(activity) instanceof WorkOrderDetailsFragment);
        assertTrue(upArrowShown(activity));
        TextView title = view(activity, R.id.textview_title);
        assertEquals("Pump check", title.getText().toString());
        assertEquals("Check the pump", text(activity, R.id.description));
        assertEquals("Main Street 1", text(activity, R.id.address));
        // The expected text is formatted the same way from the same timestamp, so the check holds
        // under any locale or time zone the test runs in.
        assertEquals(DateUtils.formatDateTime(activity, 1_600_000_000_000L,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE), text(activity, R.id.textview_created_at));
        // Compound drawables are ordered start, top, end, bottom, so index 0 is the status icon
        // and index 2 the urgency icon.
        assertEquals(R.drawable.ic_status_unsolved, resId(title.getCompoundDrawables()[0]));
        assertEquals(R.drawable.ic_urgency_high, resId(title.getCompoundDrawables()[2]));
        // The order has no coordinates, and the navigate button is hidden but keeps its space
        // (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, view(activity, R.id.button_navigate).getVisibility());
        // Opening the details wrote modified back to 0 in the database.
        assertEquals(0, (long) workOrder(id).getAsLong("modified"));

        // The custom fields stay collapsed until the switch is clicked.
        assertEquals(View.GONE, view(activity, R.id.layout_custom_fields).getVisibility());
        view(activity, R.id.custom_fields_switch).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.layout_custom_fields).getVisibility());
        assertEquals("Field 1", text(activity, R.id.custom1));
        assertEquals("Field 24", text(activity, R.id.custom24));

        // Up returns to the list and takes the arrow away again.
        click(activity, android.R.id.home);
        assertTrue(shown(activity) instanceof WorkOrderListFragment);
        assertFalse(upArrowShown(activity));
    }

    /**
     * These qualifiers select wide-screen resources, which give the two-pane layout.
     */
    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void twoPaneLayoutShowsTheTappedOrderBesideTheList() throws Exception {
        insertWorkOrder(42, "Left order", false, 1_000L);
        insertWorkOrder(43, "Right order", false, 2_000L);
        WorkOrderListActivity activity = startMainScreen().get();

        tap(activity, "Left order");

        // In two panes the container keeps the list, and the details live in their own fragment
        // beside it.
        assertTrue(shown(activity) instanceof WorkOrderListFragment);
        WorkOrderDetailsFragment details = (WorkOrderDetailsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.work_order_details_fragment);
        assertEquals("Left order",
                ((TextView) details.getView().findViewById(R.id.textview_title)).getText().toString());
        // With the list still visible, no up arrow is shown.
        assertFalse(upArrowShown(activity));
    }

    /** Opening the questionnaire from the next-status button is SurveyTest's way in. */
    @Test
    public void nextStatusResolvesAnOrderWithoutQuestionnaireAndThePopupResolvesOneWithout() throws Exception {
        // The account is needed so that sync requests for it can be counted.
        Account account = addAccount();
        long plain = insertWorkOrder(51, "Plain order", false, 2_000L);
        long surveyed = insertWorkOrder(52, "Surveyed order", false, 1_000L);
        // A survey_id ties this order to a questionnaire; it is then resolved from the popup
        // beside the next-status button.
        updateWorkOrder(surveyed, "survey_id", 7);
        WorkOrderListActivity activity = startMainScreen().get();

        tap(activity, "Plain order");
        Button next = view(activity, R.id.button_status_next);
        assertEquals(app.getString(R.string.status_next_resolve), next.getText().toString());
        // Taken before the click, so that exactly one new sync request can be expected after
        // resolving.
        int requestsBefore = syncRequests(account);
        next.performClick();
        // Lets posted work finish before the row is read back.
        idle();
        assertEquals(1, (long) workOrder(plain).getAsLong("resolved"));
        // dirty = 1 marks the resolved row for the next sync.
        assertEquals(1, (long) workOrder(plain).getAsLong("dirty"));
        assertEquals(requestsBefore + 1, syncRequests(account));
        // The same button now shows the resolved label.
        assertEquals(app.getString(R.string.status_next_resolved), next.getText().toString());

        click(activity, android.R.id.home);
        tap(activity, "Surveyed order");
        // Opens the popup menu; its content is a ListView, and item 0 is clicked on the next line.
        view(activity, R.id.button_status_next_menu).performClick();
        idle();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        idle();
        assertEquals(1, (long) workOrder(surveyed).getAsLong("resolved"));
        assertEquals(1, (long) workOrder(surveyed).getAsLong("dirty"));
        // No activity was started, so resolving from the popup did not open a questionnaire.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Robolectric keeps a sync status per account and authority; passing true creates it if
     * absent, so the count starts at 0.
     */
    private static int syncRequests(Account account) {
        return ShadowContentResolver.getStatus(account, AvrilContract.CONTENT_AUTHORITY, true).syncRequests;
    }

    @Test
    public void navigateButtonOfAnOrderWithCoordinatesSendsTheGeoIntentAndWithoutAMapAppSaysSo() throws Exception {
        // 52.5 and 13.25 are exact in float, so they print unchanged in the geo URI checked below.
        updateWorkOrder(insertWorkOrder(55, "Order on the map", false, 1_000L), "latitude", 52.5f, "longitude", 13.25f);
        WorkOrderListActivity activity = startMainScreen().get();
        tap(activity, "Order on the map");

        View navigate = view(activity, R.id.button_navigate);
        assertEquals(View.VISIBLE, navigate.getVisibility());
        navigate.performClick();

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The URI carries the coordinates twice: once as the geo location and once as the query.
        assertEquals(Uri.parse("geo:52.5,13.25?q=52.5,13.25"), map.getData());

        // A device without a map app, in the details and in their editing.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric finds no activity for the geo intent, and the app
        // answers with this toast instead.
        navigate.performClick();
        assertEquals("No app for navigation found.", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.menu_edit_work_order);
        // Clears the earlier toast, so the next assertion can only pass through a toast raised by
        // the editing screen.
        ShadowToast.reset();
        view(activity, R.id.button_navigate).performClick();
        assertEquals("No app for navigation found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderGoneWhileItsQuestionnaireIsOpenLeavesPreviewDetailsAndEditingWithoutIt() throws Exception {
        // Questionnaire row 8 matches the survey_id given to the order below; its form has no
        // components.
        ContentValues questionnaire = new ContentValues();
        questionnaire.put("id", 8);
        questionnaire.put("json", "{\"display\":\"form\",\"components\":[]}");
        questionnaire.put("template", "http://localhost/report");
        app.getContentResolver().insert(AvrilContract.Questionnaire.CONTENT_URI, questionnaire);
        long id = insertWorkOrder(81, "Order that goes", false, 1_000L);
        updateWorkOrder(id, "survey_id", 8);
        ActivityController<WorkOrderListActivity> main = startMainScreen();
        WorkOrderListActivity activity = main.get();
        tap(activity, "Order that goes");
        // For an order with a questionnaire, the next-status button starts SurveyActivity, which
        // is built here from the recorded intent.
        view(activity, R.id.button_status_next).performClick();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The list is paused and stopped, as it would be while covered by the questionnaire.
        main.pause().stop();
        // The row goes, here the way the wipe removes it.
        AvrilApplication.getDBHelper(app).emptyDatabase();

        // With the row gone, preview starts no activity.
        shadowOf(survey).clickMenuItem(R.id.menu_preview);
        assertNull(shadowOf(survey).getNextStartedActivity());

        // Back from the questionnaire the details show that none is selected, and editing shows none.
        main.restart().resume();
        // After restart and resume the switcher shows the nothing-selected view, not the stale
        // order.
        ViewSwitcher switcher = view(activity, R.id.viewswitcher);
        assertEquals(R.id.textview_nothing_selected, switcher.getCurrentView().getId());
        click(activity, R.id.menu_edit_work_order);
        // Editing opens with an empty description, since no order is loaded.
        assertEquals("", text(activity, R.id.edittext_description));
    }

    @Test
    public void attachmentsOfTheOrderAreListedWithThumbnailsAndOpenThroughTheFileProvider() throws Exception {
        // The directory is named from number 61, the same number the order is inserted with below;
        // mkdirs returning true asserts that it did not exist yet.
        File dir = new File(AttachmentsHelper.calcAttachmentsDirName(61));
        assertTrue(dir.mkdirs());
        File photo = new File(dir, "photo.png");
        // A tiny file named photo.png; the check below compares the path the thumbnail was created
        // from, not the image contents.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(dir, "report.pdf").toPath(), "%PDF report".getBytes(StandardCharsets.US_ASCII));
        insertWorkOrder(61, "Order with attachments", false, 2_000L);
        insertWorkOrder(62, "Order without attachments", false, 1_000L);
        // Android's MIME table, which Robolectric's MimeTypeMap starts without.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The main screen starts only after the files and rows exist.
        WorkOrderListActivity activity = startMainScreen().get();

        tap(activity, "Order with attachments");
        // Runs the queued background work, so the attachment list is filled before it is read.
        BackgroundTasks.runAll();
        assertEquals(View.GONE, view(activity, R.id.no_attachments_view).getVisibility());
        RecyclerView attachments = view(activity, R.id.recyclerview_attachments);
        // Exactly two rows, in the order photo then report.
        assertEquals(2, attachments.getChildCount());
        View photoItem = attachments.getChildAt(0);
        View reportItem = attachments.getChildAt(1);
        assertEquals("photo.png", ((TextView) photoItem.findViewById(R.id.attachment_file_name)).getText().toString());
        assertEquals("report.pdf", ((TextView) reportItem.findViewById(R.id.attachment_file_name)).getText().toString());
        Drawable thumbnail = ((ImageView) photoItem.findViewById(R.id.attachment_thumbnail)).getDrawable();
        // Robolectric's bitmap shadow records the file path a bitmap was created from, which
        // proves the thumbnail came from photo.png.
        assertEquals(photo.getAbsolutePath(), shadowOf(((BitmapDrawable) thumbnail).getBitmap()).getCreatedFromPath());

        // Clicking the report builds a VIEW intent whose type comes from the pdf mapping added
        // above.
        reportItem.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI is queried back through the content resolver; the provider reports the file's
        // display name, and try-with-resources closes the cursor.
        try (Cursor served = app.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals("report.pdf", served.getString(served.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }

        click(activity, android.R.id.home);
        tap(activity, "Order without attachments");
        // An order without files shows the empty view and hides the list.
        assertEquals(View.VISIBLE, view(activity, R.id.no_attachments_view).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.recyclerview_attachments).getVisibility());
    }

    @Test
    public void editItemOpensTheShownOrderForEditingSavePostponeAndResetWriteItDirty() throws Exception {
        long id = insertWorkOrder(71, "Order to edit", false, 1_000L);
        // Gives custom field 5 a value so its edit field can be checked.
        updateWorkOrder(id, "customField5", "five");
        WorkOrderListActivity activity = startMainScreen().get();
        // The edit item stays hidden while only the list is shown, and appears once an order is
        // open.
        assertFalse(menu(activity).findItem(R.id.menu_edit_work_order).isVisible());
        tap(activity, "Order to edit");
        assertTrue(menu(activity).findItem(R.id.menu_edit_work_order).isVisible());

        click(activity, R.id.menu_edit_work_order);
        assertTrue(shown(activity) instanceof WorkOrderEditableDetailsFragment);
        EditText description = view(activity, R.id.edittext_description);
        EditText custom5 = view(activity, R.id.edittext_custom5);
        // The expected text is the description insertWorkOrder stored for this title.
        assertEquals("Description of Order to edit", description.getText().toString());
        assertEquals("five", custom5.getText().toString());
        // Fields stay read-only until the edit item is clicked.
        assertFalse(description.isFocusable());

        click(activity, R.id.menu_edit);
        assertTrue(description.isFocusable());
        description.setText("New description");
        ((EditText) view(activity, R.id.edittext_address)).setText("New address");
        custom5.setText("changed five");
        // Saving writes all three fields and marks the row dirty.
        click(activity, R.id.menu_save);
        ContentValues saved = workOrder(id);
        assertEquals("New description", saved.getAsString("description"));
        assertEquals("New address", saved.getAsString("address"));
        assertEquals("changed five", saved.getAsString("customField5"));
        assertEquals(1, (long) saved.getAsLong("dirty"));

        // Clears dirty first, so the next check can only pass if postpone sets it again.
        updateWorkOrder(id, "dirty", 0);
        click(activity, R.id.menu_postpone);
        assertEquals(4, (long) workOrder(id).getAsLong("status_id"));
        assertEquals(1, (long) workOrder(id).getAsLong("dirty"));
        // Reset sets status_id back to 1.
        click(activity, R.id.menu_reset_status);
        assertEquals(1, (long) workOrder(id).getAsLong("status_id"));
    }
}
