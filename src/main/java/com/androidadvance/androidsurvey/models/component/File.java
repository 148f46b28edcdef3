/*
 * Form file component defaulting to "file"; it is not java.io.File.
 */
package com.androidadvance.androidsurvey.models.component;

public class File extends Component {
    public File() {
        this(TYPE_FILE);
    }

    public File(String type) {
        super(type);
    }
}
