package ru.zendavex.data.profile;

/**
 * Kinds of profile attributes. The "type" of a profile entity in the profile JSON is the constant's
 * name in any case, e.g. "int", "option_single_gender".
 */
public enum EProfileType {
    STRING, INT, DATE, OPTION_SINGLE, OPTION_SINGLE_GENDER, OPTION_MULTI;

    public boolean equal(String type) {
        return name().equalsIgnoreCase(type);
    }
}
