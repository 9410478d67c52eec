package ru.zendavex.data.profile;

import org.json.JSONObject;

import java.net.URLEncoder;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * One attribute of a profile block, as described by the profile JSON: its block, key (name), the
 * label (description), icon and format. Subclasses turn a user's stored value into display text.
 */
public abstract class ProfileAttrAbstract {
    public String parentBlockName;
    public String name;
    public String description;
    public String icon;
    public String format;
    /**
     * True for the last attribute of its block (kept by ProfileBlock.putElement).
     */
    public boolean isLastInGroup = false;

    public ProfileAttrAbstract(String parentBlockName, String name, String description, String icon, String format) {
        this.parentBlockName = parentBlockName;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.format = format;
    }

    public abstract EProfileType getType();

    /**
     * Display text of the value, "" when there is none.
     */
    public abstract String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr);

    /**
     * The stored value URL-encoded for a request, "" when empty.
     */
    public String convertValueToUrl(AbstractUser owner, UserBlockAttr userBlockAttr) {
        String value = valueOf(userBlockAttr);
        return value.trim().length() <= 0 ? "" : URLEncoder.encode(value);
    }

    static String valueOf(UserBlockAttr userBlockAttr) {
        return userBlockAttr == null || userBlockAttr.getValue() == null ? "" : userBlockAttr.getValue();
    }

    /**
     * With "other" allowed a value is {"value":…,"other":"…"}: returns its "value" part, or the
     * value itself when it is not such an object.
     */
    static String optionValue(String value, boolean other) {
        JSONObject json = other ? parseOther(value) : null;
        return json != null ? json.optString("value") : value;
    }

    /**
     * The free text of an {"value":…,"other":"…"} value, "" when there is none.
     */
    static String otherText(String value, boolean other) {
        JSONObject json = other ? parseOther(value) : null;
        return json != null ? json.optString("other").trim() : "";
    }

    private static JSONObject parseOther(String value) {
        if (!value.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text of the choice whose key is the value, else the "other" text.
     */
    static String singleOptionText(ProfileAttrOptionFields[] fields, String value, boolean other) {
        String key = optionValue(value, other);
        if (fields != null) {
            for (ProfileAttrOptionFields field : fields) {
                if (field.key.equals(key)) {
                    return field.value;
                }
            }
        }
        return otherText(value, other);
    }
}
