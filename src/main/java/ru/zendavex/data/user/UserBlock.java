package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's values for one profile block of ProfileManager (for example "main", "meet", "me"),
 * keyed by attribute name. The row belongs to user or otherUser; its attributes are rows of
 * UserBlockAttr that refer to it.
 */
@Table(name = "user_block", id = "_id")
public class UserBlock extends Model implements Serializable {
    @Column(name = "name")
    public String name;
    @Column(name = "user")
    public User user;
    @Column(name = "otherUser")
    public OtherUser otherUser;

    /**
     * Not a column. Set while the block is missing from the last profile; saveUser then deletes it.
     */
    public boolean outDated = false;

    private final Map<String, UserBlockAttr> attributes = new LinkedHashMap<String, UserBlockAttr>();
    private boolean enable = true;
    private boolean changed = false;

    /**
     * No-argument constructor used when rows are created from the database.
     */
    public UserBlock() {
    }

    public UserBlock(String name) {
        this.name = name;
    }

    /**
     * Loads the stored attributes of this block.
     */
    public void initORMData() {
        attributes.clear();
        for (UserBlockAttr attr : getMany(UserBlockAttr.class, "userBlock")) {
            attr.userBlock = this;
            attributes.put(attr.name, attr);
        }
    }

    /**
     * The attribute of that name, or null when the block has none.
     */
    public UserBlockAttr getAttribut(String name) {
        return attributes.get(name);
    }

    public Map<String, UserBlockAttr> getAttributesMap() {
        return attributes;
    }

    public List<UserBlockAttr> getListAttr() {
        return new ArrayList<UserBlockAttr>(attributes.values());
    }

    public void put(UserBlockAttr attr) {
        attributes.put(attr.name, attr);
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Follows the block's "disabled" attribute ("0" enables it).
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * True after the user edited a value of this block and before it is sent to the server.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
