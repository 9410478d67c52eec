package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

/**
 * One attribute value of a UserBlock, as the server sends it: a text, a number, an option key, a
 * bit mask of option keys, or the JSON {"value":…,"other":"…"} when the attribute allows "other".
 */
@Table(name = "user_block_attr", id = "_id")
public class UserBlockAttr extends Model implements Serializable {
    @Column(name = "userBlock")
    public UserBlock userBlock;
    @Column(name = "name")
    public String name;
    @Column(name = "mValue")
    public String mValue;

    /**
     * Not a column. Set while the attribute is missing from the last profile; saveUser then
     * deletes it.
     */
    public boolean outDated = false;

    /**
     * No-argument constructor used when rows are created from the database.
     */
    public UserBlockAttr() {
    }

    public UserBlockAttr(String name, String value) {
        this.name = name;
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }
}
