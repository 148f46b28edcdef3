/*
 * Checkbox component whose only constructor sets the type to "checkbox".
 */
package com.androidadvance.androidsurvey.models.component;

public class Checkbox extends Component {

    public Checkbox() {
        super(TYPE_CHECKBOX);
    }
}
