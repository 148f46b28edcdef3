/*
 * Text field subtype defaulting to "datetime"; Day and Time pass their own types.
 */
package com.androidadvance.androidsurvey.models.component;

public class DateTime extends TextField {
    public DateTime() {
        this(TYPE_DATETIME);
    }

    public DateTime(String type) {
        super(type);
    }
}
