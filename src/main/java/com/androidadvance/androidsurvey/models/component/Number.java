/*
 * Number field defaulting to "number"; shadows java.lang.Number inside this package.
 */
package com.androidadvance.androidsurvey.models.component;

public class Number extends TextField {
    public Number() {
        this(TYPE_NUMBER);
    }

    public Number(String type) {
        super(type);
    }
}
