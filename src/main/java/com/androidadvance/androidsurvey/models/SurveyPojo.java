package com.androidadvance.androidsurvey.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top level of a survey in the older question-list format.
 */
public class SurveyPojo {

    @SerializedName("survey_properties")
    private SurveyProperties surveyProperties;

    @SerializedName("questions")
    private List<Question> questions;

    public SurveyProperties getSurveyProperties() {
        return surveyProperties;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
