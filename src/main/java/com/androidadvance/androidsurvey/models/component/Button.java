/*
 * Button component whose only constructor fixes the type to "button".
 */
package com.androidadvance.androidsurvey.models.component;

public class Button extends Component {

    public Button() {
        super(TYPE_BUTTON);
    }
}
