/*
 * Edit grid component defaulting to "editgrid", or any type passed in.
 */
package com.androidadvance.androidsurvey.models.component;

public class EditGrid extends Component {
    public EditGrid() {
        this(TYPE_EDITGRID);
    }

    public EditGrid(String type) {
        super(type);
    }
}
