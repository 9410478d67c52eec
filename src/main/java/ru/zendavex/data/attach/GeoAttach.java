package ru.zendavex.data.attach;

import java.util.Locale;

/**
 * Location attachment ("geocoord"). Its picture is a static map centred on the point, twice as
 * wide as high like the attach view.
 */
public class GeoAttach extends AbstractAttach {
    private double lat;
    private double lon;

    public GeoAttach(double lat, double lon) {
        super(ATTACH_TYPE_GEO_NAME);
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public String getMediaURL() {
        return String.format(Locale.US, "https://maps.googleapis.com/maps/api/staticmap?center=%1$f,%2$f"
                + "&zoom=15&size=400x200&markers=%1$f,%2$f", lat, lon);
    }
}
