package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Number attribute chosen between min and max. Like ProfileAttrString, -1 (absent in the JSON)
 * keeps the default bound.
 */
public class ProfileAttrInt extends ProfileAttrAbstract {
    public int min = 0;
    public int max = 99;

    public ProfileAttrInt(String blockName, String key, String description, String icon, String format, int min, int max) {
        super(blockName, key, description, icon, format);
        if (min != -1) {
            this.min = min;
        }
        if (max != -1) {
            this.max = max;
        }
    }

    @Override
    public EProfileType getType() {
        return EProfileType.INT;
    }

    @Override
    public String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr) {
        return valueOf(userBlockAttr);
    }
}
