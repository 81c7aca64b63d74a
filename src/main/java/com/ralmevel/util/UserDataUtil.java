/*
 * Persists app data in a private SharedPreferences file, storing each value as the hex of its
 * UTF-8 bytes under a fixed key: the user config, a push id, a capped push message list and a
 * saved JSON object. Every method that reads or writes storage holds the userdataIO lock, so these
 * calls within the process run one at a time. Readers decode the hex back to text and parse it,
 * returning an empty value, or null for LoadConfig, when nothing is stored or anything fails.
 * Recursive helpers turn the saved JSON object into nested Java maps and lists.
 */
package com.ralmevel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralmevel.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataUtil {
    private final static String userDataKey = "Data";
    private final static String pushIdKey = "PUSH_ID";
    private final static String pushMsgKey = "PUSH_MESSAGE";
    private final static String eipSaveKey = "MobileEIP_saveKey";

    /**
     * Lock for all storage access; being a static string constant, it is shared by every instance
     * of this class.
     */
    private final static String userdataIO = "userdataIO";

    private Context appContext;
    /**
     * Fires at most once, after the next savePushId whose commit completes, and is then cleared.
     */
    private Runnable savePushIdCallback = null;

    public UserDataUtil(Context _context) {
        this.appContext = _context;
    }

    /**
     * Replaces any callback registered earlier, so only the latest one runs.
     */
    public void registrySavePushIdCallbackOneTime(Runnable _callback) {
        this.savePushIdCallback = _callback;
    }

    /**
     * The file name comes from the runtime class's simple name, so a subclass would read and write
     * a separate file.
     */
    private SharedPreferences getSharedPreferences() {
        return this.appContext.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no config is stored or when hex decoding or JSON parsing fails; for
     * example stored "7b7d" decodes to "{}" and yields an empty object.
     */
    public JSONObject LoadConfig() {

        JSONObject json = null;
        synchronized (userdataIO) {

            try {
                SharedPreferences config = getSharedPreferences();
                String data = config.getString(userDataKey, "");
                if (data.length() > 0) {
                    byte[] bytes = Hex.decodeHex(data.toCharArray());
                    data = new String(bytes, "UTF-8");
                    json = new JSONObject(data);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return json;
    }

    public void SaveConfig(JSONObject json) {
        synchronized (userdataIO) {
            try {
                SharedPreferences config = getSharedPreferences();
                // Encoding to hex: "{}" becomes bytes 0x7b 0x7d and is stored as "7b7d"; a null
                // json throws inside the try and nothing is written.
                byte[] bytes = json.toString().getBytes("UTF-8");
                String data = new String(Hex.encodeHex(bytes));
                SharedPreferences.Editor ed = config.edit();
                ed.putString(userDataKey, data);
                // commit writes synchronously while the lock is still held, so a read that follows
                // sees the new value.
                ed.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public void savePushId(String pushId) {
        synchronized (userdataIO) {
            try {
                byte[] bytes = pushId.getBytes("UTF-8");
                String data = new String(Hex.encodeHex(bytes));
                SharedPreferences config = getSharedPreferences();
                SharedPreferences.Editor ed = config.edit();
                ed.putString(pushIdKey, data);
                ed.commit();
                // The callback runs inside the lock and only after commit; if encoding or commit
                // throws first, it stays registered for the next call.
                if (savePushIdCallback != null) {
                    savePushIdCallback.run();
                    savePushIdCallback = null;
                }
            } catch (Exception ex) {
                Global.logger.error("savePushId", ex);
            }
        }
    }

    public String getPushId() {
        synchronized (userdataIO) {
            try {
                SharedPreferences config = getSharedPreferences();
                String data = config.getString(pushIdKey, "");
                // An empty stored value means no push id was saved, and "" is returned rather than
                // null.
                if (data.length() == 0) {
                    return "";
                } else {
                    byte[] bytes = Hex.decodeHex(data.toCharArray());
                    return new String(bytes, "UTF-8");
                }
            } catch (Exception ex) {
                Global.logger.error("savePushId", ex);
            }
            return "";
        }

    }

    public JSONArray getPushMessage() {
        synchronized (userdataIO) {
            try {
                SharedPreferences config = getSharedPreferences();
                String data = config.getString(pushMsgKey, "");
                // Missing or unreadable data yields a fresh empty array, so callers can always
                // append to the result.
                if (data == null || data.length() == 0) {
                    return new JSONArray();
                } else {
                    byte[] bytes = Hex.decodeHex(data.toCharArray());
                    data = new String(bytes, "UTF-8");
                    return new JSONArray(data);
                }
            } catch (Exception ex) {
                Global.logger.error("getPushMessage", ex);
            }
            return new JSONArray();
        }
    }

    public JSONArray savePushMessage(String alertId, String deptId, String titleEn, String textEn) {
        // getPushMessage takes the same lock again; Java monitors are reentrant, so the nested
        // call does not block.
        synchronized (userdataIO) {
            JSONArray json;
            try {
                json = getPushMessage();
                // keep at most 20 messages, dropping the oldest
                if (json.length() > 19) {
                    // With 20 stored items, removing index 0 leaves 19, and the append below
                    // brings the list back to 20.
                    json.remove(0);
                }
                JSONObject item = new JSONObject();
                item.put("alert-id", alertId);
                item.put("dept-id", deptId);
                item.put("title", titleEn);
                item.put("body", textEn);

                final SimpleDateFormat dataTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The timestamp is always formatted in GMT+8 whatever the device zone; e.g. 00:30
                // UTC is stored as 08:30 the same day.
                dataTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                item.put("time", dataTimeFormat.format(new Date()));
                json.put(item);
                byte[] bytes = json.toString().getBytes("UTF-8");
                String data = new String(Hex.encodeHex(bytes));

                SharedPreferences config = getSharedPreferences();
                SharedPreferences.Editor ed = config.edit();
                ed.putString(pushMsgKey, data);
                ed.commit();
            } catch (Exception ex) {
                Global.logger.error("savePushMessage", ex);
                // On any failure the caller gets an empty array instead of the partly built list,
                // and the stored list may be left unchanged.
                json = new JSONArray();
            }
            return json;
        }
    }

    private String getStringOrDefault(String value, String defaultValue) {
        // Null and empty both fall back to the default; any other string, even whitespace, is
        // returned as is.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    /**
     * Rebuilds a JSON object as a HashMap, calling jsonValue on each key so nested objects and
     * arrays are converted recursively.
     */
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        } else {
            Map<String, Object> retMap = new HashMap();
            Iterator keys = json.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = jsonValue(json, key);
                retMap.put(key, value);
            }

            return retMap;
        }
    }

    private List<Object> jsonAryToList(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        } else {
            List<Object> retList = new ArrayList();

            for (int i = 0; i < json.length(); ++i) {
                // isNull is also true for JSONObject.NULL entries, which become Java null in the
                // list.
                if (json.isNull(i)) {
                    retList.add(null);
                } else {
                    Object value = json.get(i);
                    if (value instanceof JSONObject) {
                        value = this.jsonToMap((JSONObject) value);
                    } else if (value instanceof JSONArray) {
                        value = this.jsonAryToList((JSONArray) value);
                    }

                    retList.add(value);
                }
            }

            return retList;
        }
    }

    /**
     * Shared by jsonToMap and jsonAryToList: objects become maps, arrays become lists, and other
     * values such as strings or numbers pass through unchanged.
     */
    private Object jsonValue(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        } else {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                value = this.jsonToMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = this.jsonAryToList((JSONArray) value);
            }

            return value;
        }
    }

    /**
     * Overwrites the whole saved object under eipSaveKey; no merge with earlier data takes place.
     */
    public void saveMobileEipData(JSONObject jsonObject) {
        synchronized (userdataIO) {
            try {
                byte[] bytes = jsonObject.toString().getBytes("UTF-8");
                String data = new String(Hex.encodeHex(bytes));
                SharedPreferences config = getSharedPreferences();
                SharedPreferences.Editor ed = config.edit();
                ed.putString(eipSaveKey, data);
                ed.commit();
            } catch (Exception ex) {
                Global.logger.error("saveMobileEipData", ex);
            }
        }
    }

    public JSONObject getMobileEipData() {
        synchronized (userdataIO) {
            try {
                SharedPreferences config = getSharedPreferences();
                String data = config.getString(eipSaveKey, "");
                if (data != null && data.length() != 0) {
                    byte[] bytes = Hex.decodeHex(data.toCharArray());
                    data = new String(bytes, "UTF-8");
                    return new JSONObject(data);
                } else {
                    return new JSONObject();
                }
            } catch (Exception ex) {
                Global.logger.error("getMobileEipData", ex);
            }
            return new JSONObject();
        }
    }

    /**
     * getMobileEipData never returns null, so jsonToMap always receives an object; any conversion
     * error yields an empty immutable map.
     */
    public Map<String, Object> getMobileEipDataMap() {
        try {
            JSONObject json = getMobileEipData();
            return jsonToMap(json);
        } catch (Exception ex) {
            Global.logger.error("getMobileEipDataMap", ex);
        }
        return Collections.emptyMap();
    }

    /**
     * Returns the nested callbackMobileEipMessage object, or null when it is absent, explicitly
     * null, or not a JSON object, in which case the failed cast is caught and logged.
     */
    public JSONObject callbackMobileEipMessage() {
        try {
            JSONObject json = getMobileEipData();
            if (json.has("callbackMobileEipMessage") && !json.isNull("callbackMobileEipMessage")) {
                return (JSONObject) json.get("callbackMobileEipMessage");
            }
        } catch (Exception ex) {
            Global.logger.error("callbackMobileEipMessage", ex);
        }
        return null;
    }

    /**
     * Removes every key in this preferences file, so the config, push id, push messages and saved
     * EIP data are all cleared together.
     */
    public void ClearConfig() {
        synchronized (userdataIO) {

            try {
                SharedPreferences config = getSharedPreferences();
                SharedPreferences.Editor ed = config.edit();
                ed.clear();
                ed.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
