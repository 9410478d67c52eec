package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import java.io.Serializable;

import ru.zendavex.app.LPApplication;

/**
 * A photo of an album: server id, name, intim flag, moderation state and URL. The URL may hold
 * "@" as the size placeholder, like avatar URLs ("b_", "m_", "s_").
 */
@Table(name = "photo", id = "_id")
public class Photo extends Model implements Serializable {
    @Column(name = "id")
    public int id;
    @Column(name = "name")
    public String name;
    @Column(name = "intim")
    public int intim;
    @Column(name = "state")
    public int state;
    @Column(name = "mUrl")
    public String mUrl;
    @Column(name = "album")
    public Album album;

    /**
     * Not a column. Set when the photo is no longer in the album; Album.saveAlbum then drops it.
     */
    public boolean outDated = false;

    /**
     * No-argument constructor used by the ORM and for photos built from an upload response.
     */
    public Photo() {
    }

    /**
     * Fills the fields from a photo object of an album response: id, name, intim, state, url.
     * Keys that are absent keep the current values.
     */
    void init(JSONObject jO) {
        id = jO.optInt("id", id);
        name = jO.optString("name", name);
        intim = jO.optInt("intim", intim);
        state = jO.optInt("state", state);
        setUrl(jO.optString("url", mUrl));
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * The large variant: the last "@" of the URL becomes "b_".
     */
    public String getImage640x480() {
        return mUrl == null ? null : LPApplication.replaceFromEnd(mUrl, "@", "b_");
    }
}
