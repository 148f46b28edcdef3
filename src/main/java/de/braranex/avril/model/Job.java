/*
 * Carries one work order between three forms: a row of the jobs table, the server's JSON and the
 * JSON handed to report templates. createTaskFromCursor copies a row into a new instance column by
 * column, Gson maps the non-transient fields to and from server JSON through their field names,
 * and toJsonForReport starts from that same Gson tree and swaps the two survey strings for parsed
 * JSON. The accessors hold no logic, so renaming a field changes its JSON key, and a new field
 * needs a column, a cursor line and accessors to reach all three forms.
 */
package de.braranex.avril.model;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.braranex.avril.db.table.JobsTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A job (work order) as stored in the jobs table and exchanged with the server as JSON. The JSON
 * names are the field names; rowId, modified and dirty are local state and are transient, so Gson
 * neither sends nor reads them. attachmentList only comes from the server, it has no column.
 */
public class Job implements Serializable {

    /**
     * Key of the local row; id below is the key that Gson writes and reads as "id".
     */
    private transient long rowId;
    private long id;
    /**
     * A string, unlike the numeric ids, so the cursor reads it with getString and it may be null.
     */
    private String userId;
    private long projectId;
    /**
     * Kept as int both in JSON and in the table, read with getInt.
     */
    private int urgencyId;
    private int statusId;
    private String title;
    private String description;
    private String address;
    /**
     * The 24 custom fields map one to one to COLUMN_CUSTOM_FIELD_1 to COLUMN_CUSTOM_FIELD_24 and
     * to JSON keys customField1 to customField24; they carry free text or null.
     */
    private String customField1;
    private String customField2;
    private String customField3;
    private String customField4;
    private String customField5;
    private String customField6;
    private String customField7;
    private String customField8;
    private String customField9;
    private String customField10;
    private String customField11;
    private String customField12;
    private String customField13;
    private String customField14;
    private String customField15;
    private String customField16;
    private String customField17;
    private String customField18;
    private String customField19;
    private String customField20;
    private String customField21;
    private String customField22;
    private String customField23;
    private String customField24;
    /**
     * createdAt and the other three ...At fields are longs; when server JSON lacks one, Gson
     * leaves it at 0.
     */
    private long createdAt;
    private long updatedAt;
    private long resolvedAt;
    private long deletedAt;
    /**
     * Read from an int column where only 1 means true.
     */
    private transient boolean modified;
    /**
     * Plain doubles; missing from the JSON they stay 0.0.
     */
    private double latitude;
    private double longitude;
    private long surveyId;
    /**
     * The whole survey definition as JSON text in a single column; only toJsonForReport parses it.
     */
    private String surveyQuestions;
    /**
     * Like surveyQuestions, JSON text kept unparsed; it has to hold valid JSON for toJsonForReport
     * to succeed.
     */
    private String surveyAnswers;
    /**
     * Sent to the server, unlike the transient flags around it, and read from an int column where
     * 1 means true.
     */
    private boolean resolved;
    private transient boolean dirty;

    /**
     * Filled only when Gson reads server JSON; a job built from a cursor leaves it null, and Gson
     * then omits the key when writing, because it skips null fields by default.
     */
    private ArrayList<Attachment> attachmentList;

    /**
     * Builds a job from the row the cursor stands on. Columns are looked up by name, so any
     * projection holding them will do (e.g. the null projection of a content provider query). The
     * cursor is neither moved nor closed. The context and withSurvey are not used.
     */
    public static Job createTaskFromCursor(Context context, Cursor cursor, boolean withSurvey) {
        Job job = new Job();
        // getColumnIndexOrThrow throws IllegalArgumentException for a column missing from the
        // cursor, so every column listed below must be in the projection.
        job.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_ROW_ID)));
        job.setId(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_ID)));
        // getString gives null for a NULL cell, so string fields may end up null.
        job.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_USER_ID)));
        job.setProjectId(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_PROJECT_ID)));
        job.setUrgencyId(cursor.getInt(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_URGENCY_ID)));
        job.setStatusId(cursor.getInt(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_STATUS_ID)));
        job.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_TITLE)));
        job.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_DESCRIPTION)));
        job.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_ADDRESS)));
        job.setCustomField1(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_1)));
        job.setCustomField2(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_2)));
        job.setCustomField3(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_3)));
        job.setCustomField4(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_4)));
        job.setCustomField5(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_5)));
        job.setCustomField6(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_6)));
        job.setCustomField7(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_7)));
        job.setCustomField8(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_8)));
        job.setCustomField9(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_9)));
        job.setCustomField10(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_10)));
        job.setCustomField11(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_11)));
        job.setCustomField12(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_12)));
        job.setCustomField13(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_13)));
        job.setCustomField14(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_14)));
        job.setCustomField15(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_15)));
        job.setCustomField16(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_16)));
        job.setCustomField17(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_17)));
        job.setCustomField18(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_18)));
        job.setCustomField19(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_19)));
        job.setCustomField20(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_20)));
        job.setCustomField21(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_21)));
        job.setCustomField22(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_22)));
        job.setCustomField23(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_23)));
        job.setCustomField24(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CUSTOM_FIELD_24)));
        job.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_CREATED_AT)));
        job.setUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_UPDATED_AT)));
        job.setResolvedAt(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_RESOLVED_AT)));
        job.setDeletedAt(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_DELETED_AT)));
        // Booleans are stored as integers: 1 gives true, any other value, e.g. 0 or 2, gives
        // false.
        job.setModified(cursor.getInt(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_MODIFIED)) == 1);
        job.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_LATITUDE)));
        job.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_LONGITUDE)));
        job.setResolved(cursor.getInt(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_RESOLVED)) == 1);
        job.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_DIRTY)) == 1);
        job.setSurveyId(cursor.getLong(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_SURVEY_ID)));
        // The survey strings are copied as they are; malformed JSON only shows up later, in
        // toJsonForReport.
        job.setSurveyQuestions(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_SURVEY_QUESTIONS)));
        job.setSurveyAnswers(cursor.getString(cursor.getColumnIndexOrThrow(JobsTable.COLUMN_SURVEY_ANSWERS)));
        // attachmentList has no column and is not set here, so it stays null.
        return job;
    }

    /**
     * The job as JSON for a report template: the same names as on the wire, but surveyQuestions
     * and surveyAnswers are embedded as JSON values instead of strings holding JSON.
     */
    public String toJsonForReport() {
        // A default Gson skips transient fields and null values, so rowId, modified, dirty and any
        // null field are absent from the tree.
        Gson gson = new Gson();
        // At this point the survey fields are still strings holding JSON, e.g.
        // "surveyAnswers":"{\"name\":\"Bob\"}".
        JsonObject report = gson.toJsonTree(this).getAsJsonObject();
        // A null string is skipped, so the key stays absent, as Gson already left it.
        if (surveyQuestions != null) {
            // add replaces the string under the same key with the parsed tree, turning the example
            // into "surveyAnswers":{"name":"Bob"}; text that parseString can't read makes it throw
            // and the whole call fail.
            report.add("surveyQuestions", JsonParser.parseString(surveyQuestions));
        }
        if (surveyAnswers != null) {
            report.add("surveyAnswers", JsonParser.parseString(surveyAnswers));
        }
        // The same default Gson writes the result, so the output is compact and still without null
        // fields.
        return gson.toJson(report);
    }

    /**
     * Returns the list itself, or null for a job read from the database.
     */
    public ArrayList<Attachment> getAttachmentList() {
        return attachmentList;
    }

    /**
     * Stays 0 for a job Gson built from server JSON, because the transient field is never filled
     * there.
     */
    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * The server's key for the job, the one sent as "id".
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public int getUrgencyId() {
        return urgencyId;
    }

    public void setUrgencyId(int urgencyId) {
        this.urgencyId = urgencyId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * This accessor pair, like those of the other custom fields, stores any string, null included,
     * without checks.
     */
    public String getCustomField1() {
        return customField1;
    }

    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }

    public String getCustomField2() {
        return customField2;
    }

    public void setCustomField2(String customField2) {
        this.customField2 = customField2;
    }

    public String getCustomField3() {
        return customField3;
    }

    public void setCustomField3(String customField3) {
        this.customField3 = customField3;
    }

    public String getCustomField4() {
        return customField4;
    }

    public void setCustomField4(String customField4) {
        this.customField4 = customField4;
    }

    public String getCustomField5() {
        return customField5;
    }

    public void setCustomField5(String customField5) {
        this.customField5 = customField5;
    }

    public String getCustomField6() {
        return customField6;
    }

    public void setCustomField6(String customField6) {
        this.customField6 = customField6;
    }

    public String getCustomField7() {
        return customField7;
    }

    public void setCustomField7(String customField7) {
        this.customField7 = customField7;
    }

    public String getCustomField8() {
        return customField8;
    }

    public void setCustomField8(String customField8) {
        this.customField8 = customField8;
    }

    public String getCustomField9() {
        return customField9;
    }

    public void setCustomField9(String customField9) {
        this.customField9 = customField9;
    }

    public String getCustomField10() {
        return customField10;
    }

    public void setCustomField10(String customField10) {
        this.customField10 = customField10;
    }

    public String getCustomField11() {
        return customField11;
    }

    public void setCustomField11(String customField11) {
        this.customField11 = customField11;
    }

    public String getCustomField12() {
        return customField12;
    }

    public void setCustomField12(String customField12) {
        this.customField12 = customField12;
    }

    public String getCustomField13() {
        return customField13;
    }

    public void setCustomField13(String customField13) {
        this.customField13 = customField13;
    }

    public String getCustomField14() {
        return customField14;
    }

    public void setCustomField14(String customField14) {
        this.customField14 = customField14;
    }

    public String getCustomField15() {
        return customField15;
    }

    public void setCustomField15(String customField15) {
        this.customField15 = customField15;
    }

    public String getCustomField16() {
        return customField16;
    }

    public void setCustomField16(String customField16) {
        this.customField16 = customField16;
    }

    public String getCustomField17() {
        return customField17;
    }

    public void setCustomField17(String customField17) {
        this.customField17 = customField17;
    }

    public String getCustomField18() {
        return customField18;
    }

    public void setCustomField18(String customField18) {
        this.customField18 = customField18;
    }

    public String getCustomField19() {
        return customField19;
    }

    public void setCustomField19(String customField19) {
        this.customField19 = customField19;
    }

    public String getCustomField20() {
        return customField20;
    }

    public void setCustomField20(String customField20) {
        this.customField20 = customField20;
    }

    public String getCustomField21() {
        return customField21;
    }

    public void setCustomField21(String customField21) {
        this.customField21 = customField21;
    }

    public String getCustomField22() {
        return customField22;
    }

    public void setCustomField22(String customField22) {
        this.customField22 = customField22;
    }

    public String getCustomField23() {
        return customField23;
    }

    public void setCustomField23(String customField23) {
        this.customField23 = customField23;
    }

    public String getCustomField24() {
        return customField24;
    }

    public void setCustomField24(String customField24) {
        this.customField24 = customField24;
    }

    /**
     * 0 when the job came from JSON without createdAt.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getResolvedAt() {
        return resolvedAt;
    }

    public void setResolvedAt(long resolvedAt) {
        this.resolvedAt = resolvedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * False for a job parsed from server JSON; only a cursor or setModified sets it.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    /**
     * Raw JSON text; nothing here checks or parses it.
     */
    public String getSurveyQuestions() {
        return surveyQuestions;
    }

    public void setSurveyQuestions(String surveyQuestions) {
        this.surveyQuestions = surveyQuestions;
    }

    public String getSurveyAnswers() {
        return surveyAnswers;
    }

    /**
     * Accepts any string; one that is not JSON fails only later in toJsonForReport.
     */
    public void setSurveyAnswers(String surveyAnswers) {
        this.surveyAnswers = surveyAnswers;
    }

    /**
     * Kept apart from resolvedAt; neither setter changes the other.
     */
    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * Like isModified, false for a job parsed from JSON.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Changes only this object, not the table row.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
