/*
 * Builds the shared profile schema, an ordered map of named blocks each holding typed attributes,
 * by merging blocks from the account service with blocks from a language-specific bundled asset.
 * initProfileStructure assembles everything into a fresh map and only then publishes it through
 * the volatile field, so getBlocks sees either the previous schema or the complete new one.
 * initAndAddBlock turns one block's JSON into attribute objects by type, and initOptionsElement
 * builds the choice lists for option attributes.
 */
package ru.zendavex.data.profile;

import com.chance.dating.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

public class ProfileManager {
    private static final String TAG = "ProfileManager";
    /**
     * Replaced as a whole by initProfileStructure; LinkedHashMap keeps blocks in the order their
     * names were first added.
     */
    private static volatile Map<String, ProfileBlock> mapBlocks = new LinkedHashMap<String, ProfileBlock>();

    private ProfileManager() {}

    public static Map<String, ProfileBlock> getBlocks() {
        return mapBlocks;
    }

    /**
     * Synchronized so two builds cannot interleave; the server response is returned even when it
     * is not ok, since the asset blocks are still loaded in that case.
     */
    public static synchronized LPResponse initProfileStructure() {
        Map<String, ProfileBlock> mapBlocksTmp = new LinkedHashMap<String, ProfileBlock>();

        LPResponse resp = LPApplication.getInstance().getAccountService().initProfile();

        try {
            if (resp.ok) {
                JSONArray blocksArray = resp.jsResponse.optJSONArray("blocks");

                if (blocksArray != null) {
                    for (int i = 0; i < blocksArray.length(); i++) {
                        JSONObject jsonObject = blocksArray.getJSONObject(i);

                        if (jsonObject != null) {
                            initAndAddBlock(mapBlocksTmp, jsonObject, new ProfileBlock(jsonObject.optString("name")));
                        }
                    }
                }
            }

            String jsonFull = null;
            JSONArray blocksArrayFull;
            // Uses blocks_<language> when the current language is in the supported list and
            // blocks_en otherwise, then falls back to blocks_ru below when the chosen asset cannot
            // be loaded.
            String blocksFile =  "blocks_" + (Arrays.asList(LPApplication.languages).contains(LPApplication.currentLocale.getLanguage()) ?
                    LPApplication.currentLocale.getLanguage() : "en");
            jsonFull = LPApplication.getInstance().loadJSONFromAsset(blocksFile);

            if (jsonFull == null) {
                jsonFull = LPApplication.getInstance().loadJSONFromAsset("blocks_ru");
            }

            blocksArrayFull = new JSONObject(jsonFull).optJSONArray("blocks");

            if (blocksArrayFull != null) {
                for (int i = 0; i < blocksArrayFull.length(); i++) {
                    JSONObject jsonObject = blocksArrayFull.getJSONObject(i);
                    if (jsonObject != null) {
                        String blockName = jsonObject.optString("name");

                        // A block already built from the server response is reused, so the asset's
                        // entities are appended to it and its description, icon and chapter are
                        // overwritten; blocks with new names are added after the server blocks.
                        initAndAddBlock(mapBlocksTmp, jsonObject, mapBlocksTmp.containsKey(blockName) ?
                                        mapBlocksTmp.get(blockName) : new ProfileBlock(blockName)
                        );
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any malformed JSON, including an absent fields or value entry, aborts the whole
            // build and leaves the previously published map in place.
            return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_unknown), resp.strServerResponse);
        }

        mapBlocks = mapBlocksTmp;

        return resp;
    }

    private static void initAndAddBlock(Map<String, ProfileBlock> mapBlocksTmp, JSONObject jsonObject, ProfileBlock profileBlock) throws JSONException {
        // These header fields are set even when the block is then skipped for lacking entities; a
        // reused block stays registered in that case because it is already in the map.
        profileBlock.setDescription(jsonObject.optString("desc"));
        profileBlock.setIcon(jsonObject.optString("icon"));
        profileBlock.setChapterHeader(jsonObject.optString("chapter"));

        JSONArray jsonEntitiesArray = jsonObject.optJSONArray("entities");

        // A block without entities is not registered
        if (jsonEntitiesArray == null) {
            return;
        }

        int entCnt = jsonEntitiesArray.length();

        for (int j = 0; j < entCnt; j++) {
            JSONObject entObject = jsonEntitiesArray.getJSONObject(j);

            if (entObject != null) {
                String attrKey = entObject.optString("key", "");
                String attrType = entObject.optString("type", "");
                String attrName = entObject.optString("desc", "");

                // Entities with these four keys never become attributes.
                if (!"m_purp".equals(attrKey) && !"slang".equals(attrKey) &&
                        !"flang".equals(attrKey) && !"cohabit".equals(attrKey)) {
                    // An absent min or max becomes -1, which ProfileAttrString treats as keeping
                    // its default.
                    int min = entObject.optInt("min", -1);
                    int max = entObject.optInt("max", -1);
                    String format = entObject.optString("format", null);
                    ProfileAttrAbstract pa = null;
                    // Attributes in the meet and self blocks get an empty icon; elsewhere the
                    // entity's icon is used, defaulting to misc.
                    String icon = profileBlock.name.equals("meet") || profileBlock.name.equals("self") ? "" : entObject.optString("icon", "misc");
                    entObject.optString("dataclass", "");

                    // Dispatch on the type string; option types read their choice lists with
                    // getJSONArray, which throws when the array is absent, while other defaults to
                    // 0.
                    if (EProfileType.INT.equal(attrType)) {
                        pa = new ProfileAttrInt(profileBlock.name, attrKey, attrName, icon, format, min, max);
                    } else if (EProfileType.STRING.equal(attrType)) {
                        pa = new ProfileAttrString(profileBlock.name, attrKey, attrName, icon, format, min, max);
                    } else if (EProfileType.DATE.equal(attrType)) {
                        pa = new ProfileAttrDate(profileBlock.name, attrKey, attrName, icon, format);
                    } else if (EProfileType.OPTION_SINGLE.equal(attrType)) {
                        pa = new ProfileAttrOptionSingle(profileBlock.name, attrKey, attrName, icon, format);

                        ((ProfileAttrOptionSingle)pa).putElements(initOptionsElement(entObject.getJSONArray("fields")));
                        ((ProfileAttrOptionSingle)pa).setOther(entObject.optInt("other"));
                    } else if (EProfileType.OPTION_SINGLE_GENDER.equal(attrType)) {
                        pa = new ProfileAttrOptionSingleGender(profileBlock.name, attrKey, attrName, icon, format);

                        ((ProfileAttrOptionSingleGender)pa).putFieldsM(initOptionsElement(entObject.getJSONArray("fields_m")));
                        ((ProfileAttrOptionSingleGender)pa).putFieldsW(initOptionsElement(entObject.getJSONArray("fields_w")));
                        ((ProfileAttrOptionSingleGender)pa).setOther(entObject.optInt("other"));
                    } else if (EProfileType.OPTION_MULTI.equal(attrType)) {
                        pa = new ProfileAttrOptionsMulti(profileBlock.name, attrKey, attrName, icon, format);

                        ((ProfileAttrOptionsMulti)pa).putElements(initOptionsElement(entObject.getJSONArray("fields")));
                        ((ProfileAttrOptionsMulti)pa).setOther(entObject.optInt("other"));
                    }

                    profileBlock.putElement(pa);
                }
            }
        }

        mapBlocksTmp.put(profileBlock.name, profileBlock);
    }

    private static ProfileAttrOptionFields[] initOptionsElement(JSONArray jsonFieldsEntity) throws JSONException {
        int count = jsonFieldsEntity.length();

        ProfileAttrOptionFields[] elArray = new ProfileAttrOptionFields[count];

        for (int j = 0; j < count; j++) {
            JSONObject fieldEntObject = jsonFieldsEntity.getJSONObject(j);

            // value is required and throws if absent, while an absent text falls back to the
            // localized not-set string.
            elArray[j] = new ProfileAttrOptionFields(fieldEntObject.getString("value"),
                    fieldEntObject.optString("text",
                            LPApplication.getInstance().getString(R.string.str_not_set_value)));
        }

        return elArray;
    }
}
