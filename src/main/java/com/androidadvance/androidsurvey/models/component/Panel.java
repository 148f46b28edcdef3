/*
 * Panel component defaulting to "panel", or another type given to the constructor.
 */
package com.androidadvance.androidsurvey.models.component;

public class Panel extends Component {
    public Panel(){
        this(TYPE_PANEL);
    }

    public Panel(String type) {
        super(type);
    }
}
