/*
 * Holds a single-choice profile attribute and turns a user's stored value into display text. It
 * does this by handing its option list, the raw value and the "other" flag to the shared
 * singleOptionText helper.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Single-choice attribute: the value is the key of one of the elements. With "other" the value
 * may be {"value":…,"other":"…"}.
 */
public class ProfileAttrOptionSingle extends ProfileAttrAbstract {
    /**
     * Starts as an empty array, so conversion works before putElements is called. putElements
     * keeps the caller's array as it is.
     */
    private ProfileAttrOptionFields[] elements = new ProfileAttrOptionFields[0];
    private boolean other;

    public ProfileAttrOptionSingle(String blockName, String key, String description, String icon, String format) {
        super(blockName, key, description, icon, format);
    }

    public void putElements(ProfileAttrOptionFields[] elements) {
        this.elements = elements;
    }

    public ProfileAttrOptionFields[] getElements() {
        return elements;
    }

    /**
     * Any nonzero flag turns "other" on, for example 1 or -1; only 0 leaves it off.
     */
    public void setOther(int other) {
        this.other = other != 0;
    }

    public boolean isOther() {
        return other;
    }

    @Override
    public EProfileType getType() {
        return EProfileType.OPTION_SINGLE;
    }

    @Override
    public String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr) {
        // The owner is not used here. Only the attribute's raw value, read through valueOf, picks
        // the text.
        return singleOptionText(elements, valueOf(userBlockAttr), other);
    }
}
