/*
 * Photo component defaulting to "photo", or any type passed in.
 */
package com.androidadvance.androidsurvey.models.component;

public class Photo extends Component {
    public Photo() {
        this(TYPE_PHOTO);
    }

    public Photo(String type) {
        super(type);
    }
}
