/*
 * Day() runs DateTime(String), TextField(String), Component(String), leaving type "day".
 */
package com.androidadvance.androidsurvey.models.component;

public class Day extends DateTime {
    public Day() {
        this(TYPE_DAY);
    }

    public Day(String type) {
        super(type);
    }
}
