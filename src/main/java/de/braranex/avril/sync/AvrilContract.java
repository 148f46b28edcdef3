/*
 * Defines the content authority, URIs, MIME types, table names and column names shared by the
 * content provider and its callers. Each nested class describes one table: it builds its
 * CONTENT_URI by appending its path to the base authority URI, and its two MIME types from that
 * same path. The provider's UriMatcher repeats the same authority and path strings, so these
 * values must change together with it.
 */
package de.braranex.avril.sync;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class AvrilContract {
    /**
     * SyncUtils also requests syncs for this authority, and the provider repeats the string in its
     * own AUTHORITY constant.
     */
    public static final String CONTENT_AUTHORITY = "de.braranex.avril.sync.workordersyncadapter";
    public static final Uri AVRIL_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Paths/Routes
    private static final String PATH_WORKORDERS = "workorders";
    private static final String PATH_PROJECTS = "projects";
    private static final String PATH_QUESTIONNAIRES = "questionnaires";

    // prevent instantiation
    private AvrilContract() {
    }

    /**
     * Columns of the work order table, which is stored under the table name jobs. BaseColumns adds
     * _ID ("_id"), the column the provider's item URIs filter on, which is separate from
     * COLUMN_NAME_ID ("id").
     */
    public static class WorkOrder implements BaseColumns {
        public static final String TABLE_NAME_WORKORDERS = "jobs";

        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_STATUS_ID = "status_id";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_DELETED_AT = "deleted_at";

        public static final String COLUMN_NAME_URGENCY_ID = "urgencyId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_PROJECT_ID = "projectId";

        public static final String COLUMN_NAME_CREATED_AT = "created_at";
        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_RESOLVED_AT = "resolved_at";

        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LATITUDE = "latitude";

        /**
         * Twenty-four generic custom field columns, numbered 1 to 24 with no gaps.
         */
        public static final String COLUMN_NAME_CUSTOM_FIELD_1 = "customField1";
        public static final String COLUMN_NAME_CUSTOM_FIELD_2 = "customField2";
        public static final String COLUMN_NAME_CUSTOM_FIELD_3 = "customField3";
        public static final String COLUMN_NAME_CUSTOM_FIELD_4 = "customField4";
        public static final String COLUMN_NAME_CUSTOM_FIELD_5 = "customField5";
        public static final String COLUMN_NAME_CUSTOM_FIELD_6 = "customField6";
        public static final String COLUMN_NAME_CUSTOM_FIELD_7 = "customField7";
        public static final String COLUMN_NAME_CUSTOM_FIELD_8 = "customField8";
        public static final String COLUMN_NAME_CUSTOM_FIELD_9 = "customField9";
        public static final String COLUMN_NAME_CUSTOM_FIELD_10 = "customField10";
        public static final String COLUMN_NAME_CUSTOM_FIELD_11 = "customField11";
        public static final String COLUMN_NAME_CUSTOM_FIELD_12 = "customField12";
        public static final String COLUMN_NAME_CUSTOM_FIELD_13 = "customField13";
        public static final String COLUMN_NAME_CUSTOM_FIELD_14 = "customField14";
        public static final String COLUMN_NAME_CUSTOM_FIELD_15 = "customField15";
        public static final String COLUMN_NAME_CUSTOM_FIELD_16 = "customField16";
        public static final String COLUMN_NAME_CUSTOM_FIELD_17 = "customField17";
        public static final String COLUMN_NAME_CUSTOM_FIELD_18 = "customField18";
        public static final String COLUMN_NAME_CUSTOM_FIELD_19 = "customField19";
        public static final String COLUMN_NAME_CUSTOM_FIELD_20 = "customField20";
        public static final String COLUMN_NAME_CUSTOM_FIELD_21 = "customField21";
        public static final String COLUMN_NAME_CUSTOM_FIELD_22 = "customField22";
        public static final String COLUMN_NAME_CUSTOM_FIELD_23 = "customField23";
        public static final String COLUMN_NAME_CUSTOM_FIELD_24 = "customField24";

        public static final String COLUMN_NAME_RESOLVED = "resolved";
        public static final String COLUMN_NAME_DIRTY = "dirty";
        public static final String COLUMN_NAME_MODIFIED = "modified";

        /**
         * The questionnaire link and its question and answer columns use survey_ names in the
         * database, rather than the questionnaire wording of the constant names.
         */
        public static final String COLUMN_NAME_QUESTIONNAIRE_ID = "survey_id";
        public static final String COLUMN_NAME_QUESTIONNAIRE_QUESTIONS = "survey_q";
        public static final String COLUMN_NAME_QUESTIONNAIRE_ANSWERS = "survey_a";

        public static final Uri CONTENT_URI =
                AVRIL_CONTENT_URI.buildUpon().appendPath(PATH_WORKORDERS).build();

        /**
         * Gives vnd.android.cursor.dir/vnd.workordersyncadapter.workorders, which getType returns
         * for the collection URI.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.workordersyncadapter." + PATH_WORKORDERS;

        /**
         * The substring drops the last character of the path to form a singular name: workorders
         * becomes workorder, giving vnd.android.cursor.item/vnd.workordersyncadapter.workorder.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.workordersyncadapter." + PATH_WORKORDERS.substring(0, PATH_WORKORDERS.length() - 1);
    }

    /**
     * Columns of the projects table. COLUMN_NAME_PROJECT_ID names the id column, while _ID from
     * BaseColumns is the column that item URIs filter on.
     */
    public static class Project implements BaseColumns {
        public static final String TABLE_NAME_PROJECTS = "projects";

        public static final String COLUMN_NAME_PROJECT_ID = "id";
        public static final String COLUMN_NAME_ORGANIZATION_ID = "orgId";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_DESCRIPTION = "description";

        public static final String COLUMN_NAME_CREATED_AT = "created_at";
        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";

        public static final Uri CONTENT_URI =
                AVRIL_CONTENT_URI.buildUpon().appendPath(PATH_PROJECTS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.workordersyncadapter." + PATH_PROJECTS;

        /**
         * Follows the same singular rule as work orders: projects becomes project.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.workordersyncadapter." + PATH_PROJECTS.substring(0, PATH_PROJECTS.length() - 1);
    }

    /**
     * Columns of the questionnaires table, with the same URI and MIME type pattern as the other
     * two tables.
     */
    public static class Questionnaire implements BaseColumns {
        public static final String TABLE_NAME_QUESTIONNAIRES = "questionnaires";

        public static final String COLUMN_NAME_QUESTIONNAIRE_ID = "id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_JSON = "json";
        public static final String COLUMN_NAME_TEMPLATE = "template";

        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_DELETED_AT = "deleted_at";

        public static final Uri CONTENT_URI =
                AVRIL_CONTENT_URI.buildUpon().appendPath(PATH_QUESTIONNAIRES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.workordersyncadapter." + PATH_QUESTIONNAIRES;

        /**
         * Dropping the last letter of questionnaires gives the item type suffix questionnaire.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.workordersyncadapter." + PATH_QUESTIONNAIRES.substring(0, PATH_QUESTIONNAIRES.length() - 1);
    }
}
