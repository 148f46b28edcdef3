/*
 * Select boxes component defaulting to "selectboxes"; other types pass through unchanged.
 */
package com.androidadvance.androidsurvey.models.component;

public class Selectboxes extends Component {
    public Selectboxes() {
        this(TYPE_SELECTBOXES);
    }

    public Selectboxes(String type) {
        super(type);
    }
}
