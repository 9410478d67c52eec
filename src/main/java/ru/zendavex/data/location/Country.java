package ru.zendavex.data.location;

/**
 * A country of a Location: the server's numeric code (0 means not set) and its display name.
 */
public class Country {
    public int id;
    private String name = "";

    public Country(int id) {
        this.id = id;
    }

    public Country(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
