/*
 * Base text field defaulting to "textfield"; Currency, Number and DateTime extend it.
 */
package com.androidadvance.androidsurvey.models.component;

public class TextField extends Component {

    public TextField() {
        super(TYPE_TEXTFIELD);
    }

    public TextField(String type) {
        super(type);
    }
}
