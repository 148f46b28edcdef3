/*
 * Text area component defaulting to "textarea"; it is not a TextField subclass.
 */
package com.androidadvance.androidsurvey.models.component;

public class TextArea extends Component {
    public TextArea() {
        this(TYPE_TEXTAREA);
    }

    public TextArea(String type) {
        super(type);
    }
}
