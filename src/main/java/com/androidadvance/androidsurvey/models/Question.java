/*
 * Holds one question of the older question-list format as Gson fills it from JSON, each field
 * taken from the key named in its SerializedName annotation and left at its Java default when the
 * key is missing. Because a List question carries further Question objects in questions, one
 * instance can stand for a whole tree, and Serializable lets that tree be serialized in one piece.
 * Only the title, the required flag and the two defaults have setters, so those are the values
 * that can be changed after parsing.
 */
package com.androidadvance.androidsurvey.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One question of the older question-list format. The question type is one of String, Number,
 * StringAutoComplete, StringMultiline, Datetime, Date, Time, Radioboxes, Checkboxes, Signature,
 * Photo and List; a List question holds its sub-questions in questions.
 */
public class Question implements Serializable {

    @SerializedName("question_type")
    private String questionType;

    @SerializedName("question_title")
    private String questionTitle;

    @SerializedName("id")
    private String id;

    @SerializedName("description")
    private String description;

    /**
     * Primitive, so a missing "required" key reads as false, not null.
     */
    @SerializedName("required")
    private boolean required;

    @SerializedName("random_choices")
    private boolean randomChoices;

    @SerializedName("choices")
    private List<String> choices;

    @SerializedName("choices_url")
    private String choicesUrl;

    @SerializedName("default_choices")
    private List<Integer> defaultChoices;

    @SerializedName("default_value")
    private String defaultValue;

    /**
     * Boxed, like max, so null means the JSON gave no value, while 0 is a real one.
     */
    @SerializedName("min")
    private Integer min;

    @SerializedName("max")
    private Integer max;

    /**
     * Stays null when the JSON has no "questions" key; each entry is itself a Question, so lists
     * can nest to any depth.
     */
    @SerializedName("questions")
    private ArrayList<Question> questions;

    public String getQuestionType() {
        return questionType;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getRandomChoices() {
        return randomChoices;
    }

    public List<String> getChoices() {
        return choices;
    }

    public String getChoicesUrl() {
        return choicesUrl;
    }

    public List<Integer> getDefaultChoices() {
        return defaultChoices;
    }

    public void setDefaultChoices(List<Integer> defaultChoices) {
        this.defaultChoices = defaultChoices;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    /**
     * Returns the list held by this object, not a copy, so changes made through it change this
     * question.
     */
    public ArrayList<Question> getQuestions() {
        return questions;
    }
}
