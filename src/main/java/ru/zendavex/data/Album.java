package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

/**
 * A photo album of a user (user for the own profile, otherUser for anyone else). The main album
 * holds the profile photos; a system album (isSystem, with its type, e.g. 4 for chat photos and 6
 * for geo-chat pictures) is only an upload target. Photos are kept in photos and stored as rows
 * that refer to the album.
 */
@Table(name = "album", id = "_id")
public class Album extends Model implements Serializable {
    @Column(name = "user")
    public User user;
    @Column(name = "otherUser")
    public OtherUser otherUser;
    @Column(name = "id")
    public int id;
    @Column(name = "name")
    public String name;
    @Column(name = "type")
    public int type;
    @Column(name = "isMain")
    public boolean isMain;
    @Column(name = "isSystem")
    public boolean isSystem;
    @Column(name = "locked")
    public int locked;
    /**
     * Checksum of the album password, for locked albums.
     */
    @Column(name = "passCRC")
    public String passCRC;
    @Column(name = "intim")
    public int intim;
    @Column(name = "cover")
    public String cover;
    @Column(name = "cover_id")
    public int cover_id;

    public List<Photo> photos = new ArrayList<Photo>();

    /**
     * Not a column. Set while the album is missing from the last album list; saveUser then deletes
     * it.
     */
    public boolean outDated = false;

    /**
     * No-argument constructor used when rows are created from the database.
     */
    public Album() {
    }

    public Album(boolean isMain) {
        this.isMain = isMain;
    }

    public Album(boolean isSystem, int type) {
        this.isSystem = isSystem;
        this.type = type;
    }

    /**
     * Reads an album object (id, name, type, locked, intim, cover, cover_id) and its photos from
     * "foto", or "photos" when that is absent. The main album is read from the profile object
     * itself, so only its photos are taken. Photos are matched by id, so kept photos keep their
     * rows; the list follows the response order.
     */
    public void init(JSONObject jO) {
        if (!isMain) {
            id = jO.optInt("id", id);
            name = jO.optString("name", name);
            type = jO.optInt("type", type);
            locked = jO.optInt("locked", locked);
            intim = jO.optInt("intim", intim);
            cover = jO.optString("cover", cover);
            cover_id = jO.optInt("cover_id", cover_id);
        }

        JSONArray array = jO.optJSONArray("foto");
        if (array == null) {
            array = jO.optJSONArray("photos");
        }
        if (array == null) {
            return;
        }
        synchronized (photos) {
            List<Photo> newPhotos = new ArrayList<Photo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject photoObject = array.optJSONObject(i);
                if (photoObject == null) {
                    continue;
                }
                Photo photo = getPhotoById(photoObject.optInt("id"));
                if (photo == null) {
                    photo = new Photo();
                }
                photo.init(photoObject);
                photo.album = this;
                photo.outDated = false;
                newPhotos.add(photo);
            }
            photos.clear();
            photos.addAll(newPhotos);
        }
    }

    public Photo getPhotoById(int id) {
        for (Photo photo : photos) {
            if (photo.id == id) {
                return photo;
            }
        }
        return null;
    }

    /**
     * Loads the stored photos of this album.
     */
    public void initORMData() {
        List<Photo> stored = getMany(Photo.class, "album");
        for (Photo photo : stored) {
            photo.album = this;
        }
        synchronized (photos) {
            photos.clear();
            photos.addAll(stored);
        }
    }

    /**
     * Saves the album, then its photos. Outdated photos leave the list, and stored photos no longer
     * in the list are deleted.
     */
    public void saveAlbum() {
        save();
        synchronized (photos) {
            for (Iterator<Photo> it = photos.iterator(); it.hasNext(); ) {
                if (it.next().outDated) {
                    it.remove();
                }
            }
            for (Photo stored : getMany(Photo.class, "album")) {
                if (!photos.contains(stored)) {
                    stored.delete();
                }
            }
            for (Photo photo : photos) {
                photo.album = this;
                photo.save();
            }
        }
    }
}
