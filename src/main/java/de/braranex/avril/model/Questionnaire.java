package de.braranex.avril.model;

import android.database.Cursor;

import de.braranex.avril.db.table.QuestionnairesTable;

/**
 * A questionnaire as stored in the questionnaires table and sent by the server as JSON. json is a
 * string holding the form definition, template the URL of the report template. rowId is the local
 * _id and is transient, so Gson neither sends nor reads it.
 */
public class Questionnaire {

    private transient long rowId;
    private long id;
    private String title;
    private String json;
    private String template;
    private long updatedAt;
    private long deletedAt;

    /**
     * Builds a questionnaire from the row the cursor stands on, reading the columns by name. The
     * cursor is neither moved nor closed. Returns null when the cursor is not on a row, e.g. when
     * the query found nothing.
     */
    public static Questionnaire createQuestionnaireFromCursor(Cursor cursor) {
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_ROW_ID)));
        questionnaire.setId(cursor.getLong(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_ID)));
        questionnaire.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_TITLE)));
        questionnaire.setJson(cursor.getString(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_JSON)));
        questionnaire.setTemplate(cursor.getString(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_TEMPLATE)));
        questionnaire.setUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_UPDATED_AT)));
        questionnaire.setDeletedAt(cursor.getLong(cursor.getColumnIndexOrThrow(QuestionnairesTable.COLUMN_DELETED_AT)));
        return questionnaire;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }
}
