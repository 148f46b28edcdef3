package de.braranex.avril.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import de.braranex.avril.sync.AvrilContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app the way Android does and puts work orders in through its own provider. */
public final class AppScreens {
    private AppScreens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the manifest's launcher intent names, created, started and resumed. */
    public static ActivityController<?> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activityClass = Class.forName(intent.getComponent().getClassName());
        ActivityController<?> controller = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), intent);
        controller.setup();
        idle();
        return controller;
    }

    /** Answers the privacy-policy dialog of the first start. */
    public static void answerPrivacyPolicy(boolean accept) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Inserts a work order row through AvrilContentProvider and returns its local _id. */
    public static long insertWorkOrder(long remoteId, String title, boolean resolved, long updatedAt) {
        ContentValues values = new ContentValues();
        values.put("id", remoteId);
        values.put("title", title);
        values.put("description", "Description of " + title);
        values.put("address", "Main Street " + remoteId);
        values.put("status_id", 1);
        values.put("urgencyId", 1);
        values.put("projectId", 1);
        values.put("created_at", updatedAt);
        values.put("updated_at", updatedAt);
        values.put("deleted_at", 0);
        values.put("resolved", resolved ? 1 : 0);
        values.put("modified", 0);
        values.put("dirty", 0);
        values.put("survey_id", 0);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AvrilContract.WorkOrder.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }
}
