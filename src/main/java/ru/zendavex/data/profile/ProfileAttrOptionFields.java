package ru.zendavex.data.profile;

/**
 * One choice of an option attribute: key is the stored value (the JSON field's "value"), value
 * the text shown for it (the JSON field's "text").
 */
public class ProfileAttrOptionFields {
    public String key;
    public String value;

    public ProfileAttrOptionFields(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
