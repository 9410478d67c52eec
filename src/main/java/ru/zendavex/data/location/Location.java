/*
 * Location holding an optional country, region and city, built either empty, from explicit parts,
 * or from a JSON place record whose level is inferred from which codes are present. toString shows
 * the city, or the region only when there is no city with a non-zero id, followed by the country,
 * or a localized "not set" text for the default location; isFiltered matches a search prefix
 * against that text.
 */
package ru.zendavex.data.location;

import com.chance.dating.R;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

public class Location {
    private boolean isDefaultRegion = false;
    private Country country;
    private Region region;
    private City city;

    public Location() {
        this.country = new Country(0);
        this.region = new Region(0);
        this.city = new City(0);

        isDefaultRegion = true;
    }

    /**
     * A non-zero code_country and code_region means the record is a city, code_country alone means
     * a region, and neither means a country, so "code" and "name" describe the record's own level.
     * E.g. code_country 7, code_region 0, code 45 gives country 7 and region 45 with city left
     * null.
     */
    public Location(JSONObject responseObject) {
        if (responseObject.optInt("code_country", 0) != 0) {
            if (responseObject.optInt("code_region", 0) != 0) {
                this.country = new Country(responseObject.optInt("code_country", 0));
                this.region = new Region(responseObject.optInt("code_region", 0));
                this.city = new City(responseObject.optInt("code", 0));

                this.country.setName(responseObject.optString("name_country", ""));
                this.region.setName(responseObject.optString("name_region", ""));
                this.city.setName(responseObject.optString("name", ""));
            } else {
                this.country = new Country(responseObject.optInt("code_country", 0));
                this.region = new Region(responseObject.optInt("code", 0));

                this.country.setName(responseObject.optString("name_country", ""));
                this.region.setName(responseObject.optString("name", ""));
            }
        } else {
            this.country = new Country(responseObject.optInt("code", 0));

            this.country.setName(responseObject.optString("name", ""));
        }
    }

    public Location(Country country, Region region, City city) {
        this.country = country;
        this.region = region;
        this.city = city;

        // The location counts as default only when all three parts are null or all three are
        // present with id 0; a mix such as a zero country with a null region does not.
        if (country == null && region == null && city == null) {
            isDefaultRegion = true;
        } else if (country != null && country.id == 0) {
            if (region != null && region.id == 0) {
                if (city != null && city.id == 0) {
                    isDefaultRegion = true;
                }
            }
        }
    }

    /**
     * Case-insensitive prefix match against toString; a pattern longer than the text fails and an
     * empty pattern always matches.
     */
    public boolean isFiltered(String pattern) {
        if (toString().length() < pattern.length()) {
            return false;
        }

        return toString().substring(0, pattern.length()).compareToIgnoreCase(pattern) == 0;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public String toString() {
        StringBuilder sbLoc = new StringBuilder(50);

        if (isDefaultRegion) {
            sbLoc.append(LPApplication.getInstance().getString(R.string.str_location_not_set));
        } else {
            if (city != null && city.id != 0) {
                sbLoc.append(city.getName());
            }

            if (city == null || city.id == 0) {
                if (region != null && region.id != 0) {
                    sbLoc.append(region.getName());
                }
            }

            if (country != null && country.id != 0) {
                sbLoc.append(sbLoc.length() > 0 ? ", " : "").append(country.getName());
            }
        }

        return sbLoc.toString();
    }
}
