package com.androidadvance.androidsurvey.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One option of a radio component: the label shown and the value answered.
 */
public class Value implements Serializable {

    @Expose
    private String label;

    /**
     * Kept as Object because Gson may read the value as a string, number or boolean.
     */
    @Expose
    private Object value;

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }
}
