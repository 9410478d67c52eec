/*
 * String-typed profile attribute that keeps a length range with defaults 0 and 99 and turns a
 * user's stored value into display text or a URL parameter.
 */
package ru.zendavex.data.profile;

import java.net.URLEncoder;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class ProfileAttrString extends ProfileAttrAbstract {
    public int min = 0;
    public int max = 99;

    public ProfileAttrString(String blockName, String key, String description, String icon, String format) {
        super(blockName, key, description, icon, format);
    }

    public ProfileAttrString(String blockName, String key, String description, String icon, String format, int min, int max) {
        super(blockName, key, description, icon, format);

        // -1 marks a bound the schema did not give and keeps the default; e.g. min -1 and max 50
        // give the range 0 to 50.
        if (min != -1) {
            this.min = min;
        }

        if (max != -1) {
            this.max = max;
        }
    }

    @Override
    public EProfileType getType() {
        return EProfileType.STRING;
    }

    @Override
    public String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr) {
        return userBlockAttr.getValue();
    }

    @Override
    public String convertValueToUrl(AbstractUser owner, UserBlockAttr userBlockAttr) {
        // Null or blank values give an empty string; otherwise the untrimmed value is
        // form-encoded, so " a b" becomes "+a+b".
        return (userBlockAttr == null || userBlockAttr.getValue().trim().length() <= 0)
                ? "" : URLEncoder.encode(userBlockAttr.getValue());
    }
}
