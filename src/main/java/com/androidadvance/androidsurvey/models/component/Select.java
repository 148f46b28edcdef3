/*
 * Select component defaulting to "select", or a type chosen by the caller.
 */
package com.androidadvance.androidsurvey.models.component;

public class Select extends Component {
    public Select() {
        this(TYPE_SELECT);
    }

    public Select(String type) {
        super(type);
    }
}
