/*
 * Settings screen built from R.xml.log_preferences. Tapping SendLog zips the app's log and offers
 * it for sending by e-mail. On API 23 and later, another entry opens the system battery
 * optimization settings, and changes to the ComeAndGoEnabled switch are copied into an
 * AppPreferences store. For SendLog, a progress dialog is shown and a worker thread zips log.txt
 * from the .avril directory on external storage. The worker reports success, failure or a missing
 * log through a static Handler that holds the fragment only weakly. On success the handler
 * attaches the zip through a FileProvider URI and launches a chooser limited to mail apps. The
 * preference listener is registered in onResume and removed in onPause, so copying happens only
 * while the fragment is resumed.
 */
package de.braranex.avril.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.braranex.avril.R;
import de.braranex.avril.util.Compressor;
import de.braranex.avril.util.log.AvrilLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

import net.grandcentrix.tray.AppPreferences;

/**
 * Log settings: sending the zipped log by e-mail and related options
 */
public class LogPreferencesFragment extends PreferenceFragment {
	/**
	 * Bundle key under which the worker passes the IOException message to the handler.
	 */
	protected static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	/**
	 * Result codes sent as Message.what; handleMessage must test these same three values.
	 */
	protected static final int LOG_ZIPPED_ERROR = -1;
	protected static final int LOG_ZIPPED_IMPOSSIBLE = -2;
	protected static final int LOG_ZIPPED_SUCCESS = 0;
	
	// Handler instance, which is responsible for callbacks from background thread on the ui thread.
	// It keeps only a weak reference to the fragment.
	private static Handler logZippedHandler;
	/**
	 * Set when the listener is registered, filled lazily inside the listener if still null, and
	 * null-checked before unregistering.
	 */
	private SharedPreferences defaultPreferences;
	
	
	/**
	 * Keys other than ComeAndGoEnabled are ignored; for that key the current boolean, defaulting
	 * to false, is written into AppPreferences.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
						String key) {
					if ("ComeAndGoEnabled".equals(key)) {
						Activity activity = getActivity();
						// A change can arrive while the fragment has no activity; the copy is then
						// skipped because no Context is available.
						if (activity != null) {
							if (defaultPreferences == null) {
								defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
							}
							boolean value = defaultPreferences.getBoolean("ComeAndGoEnabled", false);
							AppPreferences appPrefs = new AppPreferences(activity);
							appPrefs.put("ComeAndGoEnabled", value);
						}
					}
				}
			};

	private void registerOnSharedPreferenceChangeListener() {
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		defaultPreferences.registerOnSharedPreferenceChangeListener(prefListener);
	}

	private void unregisterOnSharedPreferenceChangeListener() {
		if (defaultPreferences != null) {
			defaultPreferences.unregisterOnSharedPreferenceChangeListener(prefListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.log_preferences);
		Preference sendLog = findPreference("SendLog");
		sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				sendLog();
				// Returning true marks the click as handled by this listener.
				return true;
			}
		});

		// The settings action used below exists only from API 23, so on older versions this entry
		// gets no click handler.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			Preference batteryOptimization = findPreference("BatteryOptimization");
			batteryOptimization.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openBatteryOptimizationSettings();
					return true;
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterOnSharedPreferenceChangeListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerOnSharedPreferenceChangeListener();
	}


	@TargetApi(23)
	private void openBatteryOptimizationSettings() {
		// startActivity throws when no app handles the action; the catch logs this instead of
		// crashing the screen.
		try {
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivity(intent);
		} catch (Exception e) {
			AvrilLog.logE("Exception during opening battery optimization dialog: " + e);
		}
	}

	/**
	 * Replaced on every send, so results go to the fragment that started the latest zip.
	 */
	private void initLogZippedHandler() {
			logZippedHandler = new LogZippedHandler(this);
	}
	
	/**
	 * Created inside sendLog on the UI thread, so the no-argument Handler constructor binds it to
	 * the main looper and handleMessage runs there.
	 */
	static class LogZippedHandler extends Handler {
		
		/* 
		 * Static handler that reports the zipping result on the ui thread.
		 * It holds the fragment only through a weak reference.
		 */
		private final WeakReference<LogPreferencesFragment> mFragment;
		
		
		public LogZippedHandler(LogPreferencesFragment fragment) {
			mFragment = new WeakReference<LogPreferencesFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LogPreferencesFragment fragment = mFragment.get();
			// If the fragment has already been collected or left its activity, the result is dropped.
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			if (msg.what == LOG_ZIPPED_SUCCESS) {
				AvrilLog.log("Log zipped. Starting Email...");
				// The attachment path is the same one the worker zipped to.
				fragment.startEmailActivity(getZippedLogFileName());
			}
			else if (msg.what == LOG_ZIPPED_ERROR) {
				// If the exception had no message, the text reads "Error zipping log file: null".
				String errorMsgText = "Error zipping log file: " + msg.getData().getString(ERROR_MESSAGE);
				Toast.makeText(fragment.getActivity(), 
						errorMsgText,
						Toast.LENGTH_LONG).show();
				AvrilLog.log(errorMsgText);
			}
			else if (msg.what == LOG_ZIPPED_IMPOSSIBLE) {
				Toast.makeText(fragment.getActivity(), 
						R.string.compressing_impossible,
						Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	/**
	 * For example, external storage at /storage/emulated/0 gives
	 * /storage/emulated/0/.avril/logAndTrace.zip.
	 */
	private static String getZippedLogFileName() {
		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/.avril";
		return fullWiaTrackDirPath + "/logAndTrace.zip";
	}
	
	private boolean sendLog() {
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
                getResources().getString(R.string.compressing_wait), true);
		// Must run before the thread starts, because the worker posts through this static field.
		initLogZippedHandler();
		Runnable r = new Runnable() {
			public void run() {
				String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/.avril";
				String logFileName = fullWiaTrackDirPath + "/log.txt";
				File f = new File(logFileName);
				// Only log.txt is zipped; if it is absent, no zip is attempted and
				// LOG_ZIPPED_IMPOSSIBLE is sent.
				boolean logExists = f.exists();

				if (logExists) {
					String[] fileNames = new String[]{logFileName};
					String zipFileName = getZippedLogFileName();
					try {
						// Only an IOException is caught here; its message travels in the Bundle
						// under ERROR_MESSAGE.
						Compressor.zip(fileNames, zipFileName);
						
						Message msg = logZippedHandler.obtainMessage(LOG_ZIPPED_SUCCESS);
						
						//This posts the message in the logZippedHandler
						logZippedHandler.sendMessage(msg);
					} catch (IOException e) {
						Message msg = logZippedHandler.obtainMessage(LOG_ZIPPED_ERROR);
                        Bundle errorMessage = new Bundle();
                        errorMessage.putString(ERROR_MESSAGE, e.getMessage());
                        msg.setData(errorMessage);
						logZippedHandler.sendMessage(msg);
					}
					// Dialog.dismiss may be called off the UI thread, so the worker closes the
					// dialog itself once the result is queued.
					dialog.dismiss();
				}
				else {
					Message msg = logZippedHandler.obtainMessage(LOG_ZIPPED_IMPOSSIBLE);
					logZippedHandler.sendMessage(msg);
					dialog.dismiss();
				}

			}
		};

		Thread thread = new Thread(r);
		thread.start();
		// The click listener ignores this value and returns true itself.
		return false;
	}
	
	private void startEmailActivity(String attachmentFileName) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("*/*");
		if (attachmentFileName != null) {
			Context context = getActivity();
			// getUriForFile throws IllegalArgumentException unless a FileProvider with this
			// package-plus-".provider" authority covers the file's directory.
			Uri uri = FileProvider.getUriForFile(context,
 	                context.getApplicationContext().getPackageName() + ".provider",
					new File(attachmentFileName));
			i.putExtra(Intent.EXTRA_STREAM, uri);
		}
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Log");
        i.putExtra(Intent.EXTRA_TEXT   , "");
        
        startActivity(createEmailOnlyChooserIntent(i, getResources().getString(R.string.sending_email)));
	}
	
	/**
	 * Builds a chooser limited to apps that handle mailto links.
	 */
	public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
	    // The Stack is used as a plain list; remove(0) takes the first resolved app.
	    Stack<Intent> intents = new Stack<Intent>();
	    // The mailto query only discovers which packages handle e-mail; each target is a copy of
	    // source pinned to one of those packages.
	    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	                    "mailto", "support@vendor.example", null));
	    List<ResolveInfo> activities = getActivity().getPackageManager()
	                    .queryIntentActivities(i, 0);

	    for(ResolveInfo ri : activities) {
	        Intent target = new Intent(source);
	        target.setPackage(ri.activityInfo.packageName);
	        intents.add(target);
	    }

	    if(!intents.isEmpty()) {
	        // The first copy becomes the chooser's main target and the rest go in
	        // EXTRA_INITIAL_INTENTS, so three mail apps give one target plus two initial intents.
	        Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
	        return chooserIntent;
	    } else {
	        // With no mailto handler, the chooser falls back to every app that accepts
	        // ACTION_SEND.
	        return Intent.createChooser(source, chooserTitle);
	    }
	}


}
