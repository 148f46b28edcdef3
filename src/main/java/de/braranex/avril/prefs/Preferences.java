/*
 * Holds shared constants: two preference keys, a default contact address, a log file name and a
 * dot-prefixed directory name.
 */
package de.braranex.avril.prefs;

public class Preferences {

	public static final String PREF_DELETE_LOG_ON_APP_START = "DeleteLogOnAppStart";
	public static final String PREF_WRITE_LOG = "WriteLog";

	public static final String DEFAULT_EMAIL_ADDRESS = "contact@company.example";

	public static final String LOG_FILE_NAME = "log.txt";

	public static final String SERVICEFILES_DIR = ".avril";

}
