package com.androidadvance.androidsurvey.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The "validate" object of a component; only the required flag is used.
 */
public class Validate implements Serializable {

    /**
     * Boxed, so an absent value stays null and counts as not required.
     */
    @Expose
    private Boolean required;

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
}
