/*
 * Time() chains through DateTime and TextField, ending with type "time".
 */
package com.androidadvance.androidsurvey.models.component;

public class Time extends DateTime {
   public Time() {
       this(TYPE_TIME);
   }

    public Time(String type) {
        super(type);
    }
}
