/*
 * Holds a user's profile as an ORM model: annotated fields are table columns, while albums,
 * profile blocks and tags are kept in memory and stored as related Album, UserBlock and
 * UserBlockAttr rows. updateUserData parses a server JSON response into the fields, rebuilds
 * profileBlocks against the schema from ProfileManager and loads the main album; initAllAlbums
 * does the same for the other albums. Both flag entries missing from the response as outDated, and
 * saveUser, called afterwards, deletes those rows and saves the rest; initORMData reloads albums
 * and blocks from the database. Whether the object is a User or an OtherUser decides which
 * foreign-key column is used.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;
import com.chance.dating.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.DateParser;

public abstract class AbstractUser extends Model implements Serializable
{
    final public static int SEX_MAN = 1;
    final public static int SEX_WOMAN = 2;

    /**
     * A login equal to this value makes isSpecialUser return true.
     */
    public static final String NEWSLETTER_LOGIN = "02";
    public static final int NEWSLETTER_UID = 2;

    private static final String TAG = "AbstractUser";

    @Column(name = "currentAppClientId")
    public int currentAppClientId;

    @Column(name = "avatarURL")
    public String avatarURL = null;

    /**
     * Holds the id of the avatar photo, not its position: initMainAlbum turns the response's
     * ava_idx position into this id, which is stored under the column name avatarPhotoIndex.
     */
    @Column(name = "avatarPhotoIndex")
    public int avatarPhotoId = 0;

    @Column(name = "name")
    protected String name = null;

    /**
     * Unique with REPLACE on conflict: saving a row whose uid already exists replaces the old row
     * instead of failing. updateUserData derives the value from login through setUID.
     */
    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public long uid;

    /**
     * -1 means unknown; getAgeValue falls back to this field only when birth is empty.
     */
    @Column(name = "age")
    public int age = -1;

    /**
     * Not a column; getLocationName overwrites it on every call.
     */
    public String locationName = "";

    @Column(name = "countryId")
    public int countryId = 0;

    @Column(name = "regionId")
    public int regionId = 0;

    @Column(name = "cityId")
    public int cityId = 0;

    @Column(name = "countryName")
    public String countryName = "";

    @Column(name = "regionName")
    public String regionName = "";

    @Column(name = "cityName")
    public String cityName = "";


    @Column(name = "sexId")
    public int sexId = -1;

    @Column(name = "isStar")
    public boolean isStar = false;

    @Column(name = "lastvisit")
    public long lastvisit = 0;

    @Column(name = "intim")
    public int intim = 0;

    @Column(name = "orientId")
    public int orientId = -1;

    @Column(name = "distance")
    public long distance = 0;

    /**
     * Also unique with REPLACE; because uid is computed from login, a user saved again with the
     * same login conflicts on both columns and replaces the earlier row.
     */
    @Column(name = "login", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String login;

    @Column(name = "likes")
    public int likes = -1;

    @Column(name = "birth")
    public String birth = "";

    /**
     * 1-based: getZodiacResId and getZodiacName read element zodiac - 1 of LPApplication.zodiac,
     * so the value must be at least 1 before either is called; the default 0 would index -1.
     */
    @Column(name = "zodiac")
    public int zodiac;

    @Column(name = "status")
    public String status = "";

    @Column(name = "hasGifts")
    public boolean hasGifts;

    @Column(name = "map_x")
    public int map_x;

    @Column(name = "map_y")
    public int map_y;

    @Column(name = "karma")
    public int karma;

    public int likesCount = 0;
    public int diamondCount = 0;

    public int subscribersCount = 0;

    /**
     * Keyed by block name. updateUserData, initORMData and saveUser touch the map only while
     * holding its lock, and the LinkedHashMap keeps insertion order, which is the order getBlocks
     * returns.
     */
    protected Map<String, UserBlock> profileBlocks = new LinkedHashMap<String, UserBlock>();

    @Column(name = "nick")
    public String nick;

    /**
     * The album flagged isMain; initORMData replaces this object with the one loaded from the
     * database, and saveUser links it to this user before saving.
     */
    public Album mainAlbum = new Album(true);
    public List<Album> albums = new ArrayList<Album>();

    public List<Integer> tags = new ArrayList<Integer>();

    public boolean isORMInitializated = false;
    public boolean streamFavorite = false;

    @Column(name = "geoChatAvatarURL")
    public String geoChatAvatarURL = null;


    public String streamChannelId = null;
    public int form = 0;
    public int meetingId = -1;
    public String galleryPhoto = "";
    public String galleryNotice = "";
    public int meetingType = -1;

    /**
     * Trims the status and parses it as HTML; a null status yields an empty Spanned.
     */
    public Spanned getStatus()
    {
        if (status != null)
        {
            return Html.fromHtml(status.trim());
        }
        return Html.fromHtml("");
    }

    public String getName()
    {
        return name;
    }

    public String getLtrName()
    {
        return LPApplication.getLtrSymbol() + name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Precondition: status must not be null, because trim is called on it directly.
     */
    public void setStatus(String status)
    {
        this.status = status.trim();
    }

    /**
     * Returns a copy in the map's insertion order, so callers may change the list without touching
     * profileBlocks; getBlocksMap below returns the live map instead.
     */
    public ArrayList<UserBlock> getBlocks()
    {
        return new ArrayList<UserBlock>(profileBlocks.values());
    }

    public Map<String, UserBlock> getBlocksMap()
    {
        return profileBlocks;
    }

    /**
     * Medium-size URL. A URL containing '@' has a size slot that this method, getBigAvatar and
     * getSmallAvatar fill with m_, b_ or s_ through replaceFromEnd; without '@', only this method
     * rewrites b_ to m_, and the other two return the URL unchanged. A null or empty avatarURL
     * gives null.
     */
    public String getAvatar()
    {
        String avatarURLSmall = null;

        if (avatarURL != null && avatarURL.length() > 0)
        {
            if (avatarURL.contains("@"))
            {
                // заменяем @ на m_
                avatarURLSmall = LPApplication.replaceFromEnd(avatarURL, "@", "m_");
            } else
            {
                avatarURLSmall = LPApplication.replaceFromEnd(avatarURL, "b_", "m_");
            }
        }
        return avatarURLSmall;
    }


    public String getBigAvatar()
    {
        String avatarURLBig = null;

        if (avatarURL != null && avatarURL.length() > 0)
        {
            if (avatarURL.contains("@"))
            {
                // заменяем @ на b_
                avatarURLBig = LPApplication.replaceFromEnd(avatarURL, "@", "b_");
            } else
            {
                avatarURLBig = avatarURL;
            }
        }

        return avatarURLBig;
    }


    public String getSmallAvatar()
    {
        String avatarURLSmall = null;

        if (avatarURL != null && avatarURL.length() > 0)
        {
            if (avatarURL.contains("@"))
            {
                // заменяем @ на s_
                avatarURLSmall = LPApplication.replaceFromEnd(avatarURL, "@", "s_");
            } else
            {
                avatarURLSmall = avatarURL;
            }
        }

        return avatarURLSmall;
    }


    /**
     * Returns an empty LPResponse on success, or one that carries errno, the error text and the
     * raw JSON. A response without errno reads as 0 and counts as success. Fields change only on
     * success, so a failed response leaves the object as it was.
     */
    public LPResponse updateUserData(JSONObject jO)
    {
        LPResponse lpr = null;
        String err;
        synchronized (this)
        {
            int errno = jO.optInt("errno");
            if (errno == 0)
            {
                //всё ок
                synchronized (this)
                {
                    login = jO.optString("login", "");
                    // The uid from the response is overwritten on the next line by a CRC32 of
                    // login, so the stored uid depends only on login; an absent login becomes the
                    // empty string first.
                    uid = jO.optLong("uid", -1);
                    uid = setUID();
                    avatarURL = jO.optString("foto");
                    name = jO.optString("name");
                    likes = jO.optInt("own_like");
                    sexId = jO.optInt("sex");
                    age = jO.optInt("age");
                    zodiac = jO.optInt("zodiac");
                    currentAppClientId = jO.optInt("client");
                    countryId = jO.optInt("country");
                    regionId = jO.optInt("region");
                    cityId = jO.optInt("city");
                    countryName = jO.optString("country_n", "");
                    regionName = jO.optString("region_n", "");
                    cityName = jO.optString("city_n", "");
                    intim = jO.optInt("intim");
                    isStar = (jO.optInt("elite") != 0);
                    birth = jO.optString("birth");
                    // Unlike the other integers, a missing orientation defaults to 1 rather than
                    // 0.
                    orientId = jO.optInt("orient", 1);
                    status = jO.optString("status", "");
                    hasGifts = (jO.optInt("gifts", 0) != 0);
                    map_x = jO.optInt("map_x", 0);
                    map_y = jO.optInt("map_y", 0);
                    karma = jO.optInt("karma", 0);
                    nick = jO.optString("nick");
                    geoChatAvatarURL = jO.optString("avaurl");
                    streamChannelId = jO.optString("translation");
                    subscribersCount = jO.optInt("subscribers", 0);
                    galleryPhoto = jO.optString("gal_foto", "");
                    galleryNotice = jO.optString("gal_notice", "");

                    try
                    {
                        // tags is cleared before parsing; if ext_interests or its tags array is
                        // missing or malformed, the JSONException is caught and tags stays empty,
                        // or keeps the ids read before the element that failed.
                        tags.clear();
                        JSONObject ei = jO.getJSONObject("ext_interests");
                        final JSONArray jsonArray = ei.getJSONArray("tags");

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject object = jsonArray.getJSONObject(i);
                            int id = object.optInt("id");
                            tags.add(id);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }


                // есть список блоков с параметрами
                // если у пользователя нет параметров из списка, то он там не указан
                Map<String, ProfileBlock> blocks = ProfileManager.getBlocks();


                // When the response has no blocks object, profileBlocks is left as it was and none
                // of its outDated flags change.
                JSONObject objBlocks = jO.optJSONObject("blocks");
                // собираем все блоки с которыми работаем
                synchronized (profileBlocks)
                {
                    if (objBlocks != null)
                    {
                        // помечаем все данные пользователя устаревшими
                        for (UserBlock userBlock : profileBlocks.values())
                        {
                            userBlock.outDated = true;
                        }

                        for (ProfileBlock profileBlock : blocks.values())
                        {
                            // Null when the response lacks this block; the block is still created
                            // or kept, and each of its attributes then gets an empty value.
                            JSONObject objProfileBlock = objBlocks.optJSONObject(profileBlock.name);

                            UserBlock userBlock;
                            if (profileBlocks.containsKey(profileBlock.name))
                            {
                                userBlock = profileBlocks.get(profileBlock.name);
                            } else
                            {
                                userBlock = new UserBlock(profileBlock.name);
                            }
                            userBlock.outDated = false;

                            for (UserBlockAttr attr : userBlock.getAttributesMap().values())
                            {
                                attr.outDated = true;
                            }
                            // считываем все атрибуты из профиля пользователя
                            for (ProfileAttrAbstract profileAttr : blocks.get(profileBlock.name).getElements().values())
                            {
                                // An absent block or attribute gives an empty string, which is
                                // kept in memory but skipped by saveUser; a null from optString
                                // skips the attribute, leaving any existing one outDated so
                                // saveUser deletes it.
                                String value = "";
                                if (objProfileBlock != null)
                                {
                                    if (objProfileBlock.has(profileAttr.name))
                                    {
                                        value = objProfileBlock.optString(profileAttr.name, null);
                                    }
                                }
                                if (value == null)
                                {
                                    continue;
                                }
                                // задаём статус блока если это он
                                if ("disabled".equals(profileAttr.name))
                                {
                                    userBlock.setEnable("0".equals(value));
                                }

                                UserBlockAttr userAttr;
                                // если у блока уже есть такой атрибут то берём этот
                                if (userBlock.getAttributesMap().containsKey(profileAttr.name))
                                {
                                    userAttr = userBlock.getAttributesMap().get(profileAttr.name);
                                    userAttr.setValue(value);
                                } else
                                {
                                    userAttr = new UserBlockAttr(profileAttr.name, value);
                                }

                                userAttr.outDated = false;
                                userBlock.put(userAttr);
                            }
                            profileBlocks.put(profileBlock.name, userBlock);
                        }
                    }
                }

                // Runs only on success and after the fields above, so an avatarURL it sets
                // replaces the foto value read earlier.
                initMainAlbum(jO);

                lpr = new LPResponse();
            } else
            {
                //что-то не то пошло

                err = jO.optString("error");
                if (err == null || err.length() == 0)
                {
                    err = "Не удалось загрузить данные пользователя. Повторите попытку позже.";
                }
                lpr = new LPResponse(errno, err, jO.toString());
            }
        }
        return lpr;
    }

    /**
     * The login is copied into a fixed 17-byte buffer (a longer one is cut) and the rest stays
     * zero. The CRC therefore always covers 17 bytes, and equal logins always give equal uids.
     */
    private long setUID()
    {
        byte[] buf = new byte[17];
        System.arraycopy(login.getBytes(), 0, buf, 0, Math.min(login.length(), 17));

        CRC32 crc32 = new CRC32();
        crc32.update(buf);

        // getValue returns the unsigned 32-bit checksum in a long, from 0 to 4294967295, which is
        // why uid is a long column.
        long crc32val = crc32.getValue();

        return crc32val;
    }

    /**
     * Rebuilds albums and profileBlocks from the database rows linked to this user through the
     * user or otherUser column. Both collections are cleared first; a loaded album flagged isMain
     * replaces mainAlbum, and if none is found the current mainAlbum is kept. Each loaded album
     * and block also runs its own initORMData, and the elapsed time goes to the verbose log.
     */
    public synchronized void initORMData()
    {
        long start = System.currentTimeMillis();

        albums.clear();
        List<Album> findAlbums;

        String columnName = (this instanceof User) ? "user" : "otherUser";

        findAlbums = getMany(Album.class, columnName);

        if (findAlbums != null && findAlbums.size() > 0)
        {
            for (Album album : findAlbums)
            {
                album.initORMData();
                if (album.isMain)
                {
                    synchronized (mainAlbum)
                    {
                        mainAlbum = album;
                    }
                } else
                {
                    synchronized (albums)
                    {
                        albums.add(album);
                    }
                }
            }
        }

        synchronized (profileBlocks)
        {
            profileBlocks.clear();

            List<UserBlock> userBlocks;
            columnName = (this instanceof User) ? "user" : "otherUser";
            userBlocks = getMany(UserBlock.class, columnName);
            if (userBlocks != null && userBlocks.size() > 0)
            {
                for (UserBlock block : userBlocks)
                {
                    profileBlocks.put(block.name, block);
                    block.initORMData();
                }
            }
        }

        long finish = System.currentTimeMillis();
        Log.v("TEST", "user:" + login + " time:" + (finish - start));
    }

    /**
     * Persists in a fixed order: the main album, then the other albums, then the profile blocks
     * with their attributes. Rows flagged outDated by updateUserData or initAllAlbums are deleted
     * by _id and dropped from memory before the rest are saved, so those methods must run first
     * for stale rows to go.
     */
    public synchronized void saveUser()
    {
        synchronized (mainAlbum)
        {
            if (this instanceof User)
            {
                mainAlbum.user = (User) this;
            } else
            {
                mainAlbum.otherUser = (OtherUser) this;
            }
            mainAlbum.saveAlbum();
        }

        synchronized (albums)
        {
            // сначала удаляем лишние (устаревшие) альбомы
            // чтобы не грузить их
            ArrayList<Album> outDatesAlbums = new ArrayList<Album>();
            for (Album album : albums)
            {
                if (album.outDated)
                {
                    outDatesAlbums.add(album);
                }
            }

            for (Album album : outDatesAlbums)
            {
                new Delete().from(Album.class).where("_id = ?", album.getId()).execute();
                albums.remove(album);
            }

            for (Album album : this.albums)
            {
                if (this instanceof User)
                {
                    album.user = (User) this;
                } else
                {
                    album.otherUser = (OtherUser) this;
                }
                album.saveAlbum();
            }
        }

        synchronized (profileBlocks)
        {
            // сначала удаляем лишние (устаревшие) блоки и их аттрибуты
            // чтобы не грузить их
            ArrayList<UserBlock> outBlocks = new ArrayList<UserBlock>();
            for (UserBlock block : profileBlocks.values())
            {
                if (block.outDated)
                {
                    outBlocks.add(block);
                }
            }

            for (UserBlock block : outBlocks)
            {
                new Delete().from(UserBlock.class).where("_id = ?", block.getId()).execute();
                profileBlocks.remove(block.name);
            }

            for (UserBlock block : profileBlocks.values())
            {
                // A block without a row id has never been stored, so it is linked to its owner and
                // saved once to get that id. Blocks already stored are not saved again, but their
                // attributes are.
                if (block.getId() == null)
                {
                    // если блок жисто новый, то нам надо сохранить связь его с пользователем
                    // иначе сохраняем только атрибуты
                    if (this instanceof User)
                    {
                        block.user = (User) this;
                    } else
                    {
                        block.otherUser = (OtherUser) this;
                    }
                    block.save();
                }

                ArrayList<UserBlockAttr> outAttrs = new ArrayList<UserBlockAttr>();
                for (UserBlockAttr attr : block.getAttributesMap().values())
                {
                    if (attr.outDated)
                    {
                        outAttrs.add(attr);
                    }
                }

                for (UserBlockAttr attr : outAttrs)
                {
                    new Delete().from(UserBlockAttr.class).where("_id = ?", attr.getId()).execute();
                    block.getAttributesMap().remove(attr.name);
                }

                for (UserBlockAttr attr : block.getListAttr())
                {
                    // Attributes with an empty value are not written but stay in memory; this
                    // covers attributes missing from the last response, which updateUserData
                    // filled with an empty string.
                    if (attr.getValue().length() > 0)
                    {
                        attr.userBlock = block;
                        attr.save();
                    }
                }
            }
        }
    }

    /**
     * Merges the response's albums into albums by id. Every album is first marked outDated; each
     * JSON album then updates the album with the same id or is appended as a new non-main album,
     * and albums absent from the response stay outDated for saveUser to delete. Without an albums
     * array, nothing is marked. A JSON album without an id is matched as id 0.
     */
    public void initAllAlbums(JSONObject jO)
    {
        JSONArray albums = jO.optJSONArray("albums");
        if (albums == null)
        {
            return;
        }
        Album album;
        for (Album a : this.albums)
        {
            a.outDated = true;
        }
        for (int i = 0, len = albums.length(); i < len; i++)
        {
            JSONObject a = albums.optJSONObject(i);
            int id = a.optInt("id", 0);

            boolean exists = false;
            album = new Album(false);
            for (Album al : this.albums)
            {
                if (al.id == id)
                {
                    album = al;
                    exists = true;
                    break;
                }
            }

            album.init(a);
            album.outDated = false;

            if (!exists)
            {
                this.albums.add(album);
            }
        }
    }


    /**
     * Takes the photo array from foto, or from photos when foto is absent, and returns with no
     * changes when neither exists. ava_idx is a position in that array: with ava_idx 2 and three
     * photos, avatarPhotoId becomes the third photo's id, and with ava_idx 3 it stays unchanged.
     * After the main album is initialised from the whole object, avatarURL becomes the URL of the
     * photo with that id, if the album holds one.
     */
    public void initMainAlbum(JSONObject jO)
    {
        JSONArray mainAlbum = jO.optJSONArray("foto");
        if (mainAlbum == null)
        {
            mainAlbum = jO.optJSONArray("photos");
        }

        if (mainAlbum == null)
        {
            return;
        }
        // по индексу аватарки запоминаем её id
        if (mainAlbum.length() > jO.optInt("ava_idx", 0))
        {
            JSONObject avaObj = mainAlbum.optJSONObject(jO.optInt("ava_idx", 0));
            if (avaObj != null)
            {
                this.avatarPhotoId = avaObj.optInt("id");
            }
        }

        this.mainAlbum.init(jO);

        // теперь ищем и из альбома берём имя файла аватарки
        if (this.mainAlbum.photos.size() > 0)
        {
            Photo avatar = this.mainAlbum.getPhotoById(avatarPhotoId);
            if (avatar != null)
            {
                this.avatarURL = avatar.mUrl;
            }
        }
    }

    /**
     * Loads only the first album of the response into the given album. A missing or empty albums
     * array returns code -1 and leaves the album untouched. An album entry without foto marks
     * every photo already in the album outDated and returns -10 with the wrong-password message; a
     * foto key counts as success.
     */
    public static LPResponse initCurrentAlbum(Album album, JSONObject jO)
    {
        JSONArray albums = jO.optJSONArray("albums");
        if (albums == null)
        {
            return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_cant_load_album), jO.toString());
        }
        if (albums.length() == 0)
        {
            return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_cant_load_album), jO.toString());
        }
        JSONObject a = albums.optJSONObject(0);
        if (a.has("foto"))
        {
            album.init(a);
            return new LPResponse();
        } else
        {
            for (Photo photo : album.photos)
            {
                photo.outDated = true;
            }
            // значит нет фоток в ответе-очень
            // вероятно что сервак не подтвердил нам
            // пароль для альбома
            return new LPResponse(-10, LPApplication.getInstance().getString(R.string.err_wrong_album_password), jO.toString());
        }
    }

    /**
     * Full years since birth: the difference in years, minus one when this year's birthday has not
     * come yet. For a birth on day 15 of month 6 and today on day 10 of month 3, 34 years later,
     * the difference is 34 and the result is 33; from day 15 of month 6 on it is 34. With no birth
     * text it returns the age field instead.
     */
    public int getAgeValue()
    {
        int age = 0;
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        if (this.birth != null && !this.birth.isEmpty())
        {
            calendar1.setTime(DateParser.stringToDate(this.birth, DateParser.SDF_BIRTHDAY));
            age = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);
            // Выясняем прошел ли у  уже день рожденья?
            if (calendar2.get(Calendar.MONTH) < calendar1.get(Calendar.MONTH)
                    || (calendar2.get(Calendar.MONTH) == calendar1.get(Calendar.MONTH)
                    && calendar2.get(Calendar.DAY_OF_MONTH) < calendar1.get(Calendar.DAY_OF_MONTH)))
            {
                age -= 1;
            }
        } else
        {
            age = this.age;
        }
        return age;
    }

    /**
     * Same calculation as getAgeValue, returned as text; unlike getAgeValue it returns an empty
     * string when birth is empty and does not fall back to the age field.
     */
    public String getAge()
    {
        String age = "";
        int ageTemp = 0;
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        if (birth != null && !birth.isEmpty())
        {
            calendar1.setTime(DateParser.stringToDate(birth, DateParser.SDF_BIRTHDAY));
            ageTemp = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);

            // Выясняем прошел ли у  уже день рожденья?
            if (calendar2.get(Calendar.MONTH) < calendar1.get(Calendar.MONTH)
                    || (calendar2.get(Calendar.MONTH) == calendar1.get(Calendar.MONTH)
                    && calendar2.get(Calendar.DAY_OF_MONTH) < calendar1.get(Calendar.DAY_OF_MONTH)))
            {
                ageTemp -= 1;
            }
            age = new Integer(ageTemp).toString();
        }
        return age;
    }

    /**
     * The name at position zodiac - 1 is looked up in zodiacMap for its resource id, so that name
     * must be a key there; zodiac 1 reads element 0.
     */
    public int getZodiacResId()
    {

        String zodiacString = LPApplication.zodiac[this.zodiac - 1];
        return LPApplication.zodiacMap.get(zodiacString);
    }

    public String getZodiacName()
    {
        return LPApplication.zodiac[this.zodiac - 1];
    }

    /**
     * Returns the most specific non-empty place name, checking city, then region, then country,
     * and otherwise an empty string; the result is also cached in locationName.
     */
    public String getLocationName(Context c)
    {
        if (cityName != null && !cityName.isEmpty())
        {
            locationName = cityName;
        }
        else if (regionName != null && !regionName.isEmpty())
        {
            locationName = regionName;
        }
        else if (countryName != null && !countryName.isEmpty())
        {
            locationName = countryName;
        }
        else
        {
            locationName = "";
        }
        return locationName;
    }

    /**
     * True only when countryId is exactly 3159.
     */
    public boolean isFromRussia()
    {
        if (countryId == 3159)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Formats one profile attribute for display, letting the attribute's schema entry convert this
     * user's value to text. A user block without that attribute is treated as holding "0"; a
     * missing user block or schema entry leaves the value empty, and any exception, such as one
     * from an unknown block name, is caught. An empty or null result becomes the localized not-set
     * string.
     */
    public String getAttStringValue(String blockName, String attName)
    {
        String value = "";

        try
        {
            Map<String, ProfileBlock> blocks = ProfileManager.getBlocks();
            ProfileAttrAbstract pa = blocks.get(blockName).getElements().get(attName);

            UserBlock b = getBlocksMap().get(blockName);
            if (b != null && pa != null)
            {
                UserBlockAttr a = b.getAttribut(attName);
                if (a == null)
                {
                    a = new UserBlockAttr(attName, String.valueOf(0));
                }

                value = pa.convertValueToString(this, a);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (value == null || value.isEmpty())
        {
            value = LPApplication.getInstance().getString(R.string.str_not_set_value);
        }

        return value;
    }

    /**
     * Compares login with NEWSLETTER_LOGIN, so a null login gives false.
     */
    public boolean isSpecialUser()
    {
        return NEWSLETTER_LOGIN.equals(login);
    }
}
