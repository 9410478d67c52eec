/*
 * Date attribute whose display text is the stored value unchanged, or "" when there is no value.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Date attribute, stored and shown as the server's date text.
 */
public class ProfileAttrDate extends ProfileAttrAbstract {
    public ProfileAttrDate(String blockName, String key, String description, String icon, String format) {
        super(blockName, key, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.DATE;
    }

    @Override
    public String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr) {
        // No parsing or reformatting happens here, and the format field is not applied.
        return valueOf(userBlockAttr);
    }
}
