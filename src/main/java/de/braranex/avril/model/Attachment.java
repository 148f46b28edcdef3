package de.braranex.avril.model;

import java.io.Serializable;

/**
 * One file attached to a job on the server, as listed in the job's attachmentList, e.g.
 * {"filename": "plan.pdf"}.
 */
public class Attachment implements Serializable {

    private String filename;

    public String getFilename() {
        return filename;
    }
}
