package de.braranex.avril.model;

/**
 * A user as the server sends and takes it. orgId is a string holding the numeric id of the
 * user's organization.
 */
public class User {

    private String id;
    private String orgId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
