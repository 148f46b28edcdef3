package de.braranex.avril.model;

/**
 * One entry of an organization's urgency list as the server sends it; Gson fills the fields.
 */
public class Urgency {

    private long id;
    private String name;
}
