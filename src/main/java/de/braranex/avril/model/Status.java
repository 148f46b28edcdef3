package de.braranex.avril.model;

/**
 * One entry of an organization's status list as the server sends it; Gson fills the fields.
 */
public class Status {

    private long id;
    private String name;
}
