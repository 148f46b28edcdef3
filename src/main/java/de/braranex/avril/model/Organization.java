package de.braranex.avril.model;

/**
 * An organization as sent to the server; Gson writes the fields under these names.
 */
public class Organization {

    private String id;
    private String name;
    private String streetStreetNo;
    private String city;
    private String zip;
    private String country;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreetStreetNo(String streetStreetNo) {
        this.streetStreetNo = streetStreetNo;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
