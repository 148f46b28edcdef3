/*
 * Text field subtype defaulting to the camel-case type string "phoneNumber".
 */
package com.androidadvance.androidsurvey.models.component;

public class PhoneNumber extends TextField {
    public PhoneNumber() {
        this(TYPE_PHONENUMBER);
    }

    public PhoneNumber(String type) {
        super(type);
    }
}
