package ru.zendavex.data;

/**
 * One geocoder result offered in the chat's location picker. title is the address line and name
 * the place's feature name, which may be null or empty.
 */
public class AddressData {
    private final double lat;
    private final double lon;
    private final String name;
    private final String title;

    public AddressData(double lat, double lon, String name, String title) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.title = title;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
