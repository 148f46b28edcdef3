/*
 * Text field subtype whose constructor passes "currency" up through TextField.
 */
package com.androidadvance.androidsurvey.models.component;

public class Currency extends TextField {
    public Currency() {
        super(TYPE_CURRENCY);
    }
}
