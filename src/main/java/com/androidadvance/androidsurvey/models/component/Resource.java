/*
 * Resource component defaulting to "resource", or a type chosen by the caller.
 */
package com.androidadvance.androidsurvey.models.component;

public class Resource extends Component {
    public Resource() {
        this(TYPE_RESOURCE);
    }

    public Resource(String type) {
        super(type);
    }
}
