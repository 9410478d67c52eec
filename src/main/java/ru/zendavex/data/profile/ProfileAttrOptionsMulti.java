package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Multiple-choice attribute: the value is a bit mask where option key k is bit k-1 (keys 1 and 3
 * give 5). With "other" the value may be {"value":mask,"other":"…"}.
 */
public class ProfileAttrOptionsMulti extends ProfileAttrAbstract {
    private ProfileAttrOptionFields[] fieldsAttr = new ProfileAttrOptionFields[0];
    private boolean other;

    public ProfileAttrOptionsMulti(String blockName, String key, String description, String icon, String format) {
        super(blockName, key, description, icon, format);
    }

    public void putElements(ProfileAttrOptionFields[] elements) {
        this.fieldsAttr = elements;
    }

    public ProfileAttrOptionFields[] getFieldsAttr() {
        return fieldsAttr;
    }

    public void setOther(int other) {
        this.other = other != 0;
    }

    public boolean isOther() {
        return other;
    }

    @Override
    public EProfileType getType() {
        return EProfileType.OPTION_MULTI;
    }

    /**
     * The texts of the chosen options joined by ", ", then the "other" text.
     */
    @Override
    public String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr) {
        String value = valueOf(userBlockAttr);
        int mask;
        try {
            mask = Integer.parseInt(optionValue(value, other).trim());
        } catch (NumberFormatException e) {
            mask = 0;
        }
        StringBuilder text = new StringBuilder();
        for (ProfileAttrOptionFields field : fieldsAttr) {
            try {
                if ((mask & (1 << (Integer.parseInt(field.key) - 1))) != 0) {
                    text.append(text.length() > 0 ? ", " : "").append(field.value);
                }
            } catch (NumberFormatException e) {
                // a key that is not a number is never chosen
            }
        }
        String otherText = otherText(value, other);
        if (!otherText.isEmpty()) {
            text.append(text.length() > 0 ? ", " : "").append(otherText);
        }
        return text.toString();
    }
}
