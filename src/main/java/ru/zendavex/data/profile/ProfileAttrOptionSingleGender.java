/*
 * Holds a single-choice profile attribute that keeps two option lists and picks one by the owner's
 * sex when it converts a stored value to text. Once the list is chosen, it formats the value the
 * same way as the plain single-choice attribute, through singleOptionText with the "other" flag.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Single-choice attribute whose choices depend on the owner's sex: fieldsM for sexId 1 (man),
 * fieldsW otherwise.
 */
public class ProfileAttrOptionSingleGender extends ProfileAttrAbstract {
    /**
     * Both lists start empty, so an attribute where only one list was filled in still converts
     * without a null check.
     */
    private ProfileAttrOptionFields[] fieldsM = new ProfileAttrOptionFields[0];
    private ProfileAttrOptionFields[] fieldsW = new ProfileAttrOptionFields[0];
    private boolean other;

    public ProfileAttrOptionSingleGender(String blockName, String key, String description, String icon, String format) {
        super(blockName, key, description, icon, format);
    }

    public void putFieldsM(ProfileAttrOptionFields[] fieldsM) {
        this.fieldsM = fieldsM;
    }

    public void putFieldsW(ProfileAttrOptionFields[] fieldsW) {
        this.fieldsW = fieldsW;
    }

    public ProfileAttrOptionFields[] getFieldsM() {
        return fieldsM;
    }

    public ProfileAttrOptionFields[] getFieldsW() {
        return fieldsW;
    }

    /**
     * Any nonzero flag enables "other"; only 0 disables it.
     */
    public void setOther(int other) {
        this.other = other != 0;
    }

    public boolean isOther() {
        return other;
    }

    @Override
    public EProfileType getType() {
        return EProfileType.OPTION_SINGLE_GENDER;
    }

    @Override
    public String convertValueToString(AbstractUser owner, UserBlockAttr userBlockAttr) {
        // A null owner falls back to fieldsW, just like any sexId other than SEX_MAN, so a value
        // with no known owner is read against the women's list.
        ProfileAttrOptionFields[] fields = owner != null && owner.sexId == AbstractUser.SEX_MAN ? fieldsM : fieldsW;
        return singleOptionText(fields, valueOf(userBlockAttr), other);
    }
}
