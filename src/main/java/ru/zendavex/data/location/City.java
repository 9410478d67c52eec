package ru.zendavex.data.location;

/**
 * A city of a Location: the server's numeric code (0 means not set) and its display name.
 */
public class City {
    public int id;
    private String name = "";

    public City(int id) {
        this.id = id;
    }

    public City(int id, String name) {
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
