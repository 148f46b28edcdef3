package com.androidadvance.androidsurvey.models;

import com.google.gson.annotations.SerializedName;

/**
 * The "survey_properties" object of the older question-list format.
 */
public class SurveyProperties {

    /**
     * Boxed, so an absent value stays null.
     */
    @SerializedName("skip_intro")
    private Boolean skipIntro;

    @SerializedName("intro_message")
    private String introMessage;

    @SerializedName("end_message")
    private String endMessage;

    public Boolean getSkipIntro() {
        return skipIntro;
    }

    public String getIntroMessage() {
        return introMessage;
    }

    public String getEndMessage() {
        return endMessage;
    }
}
