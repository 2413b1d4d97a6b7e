/*
 * Converts between JSON text and the SDK's MRGSMap and MRGSList. Parsing goes through org.json,
 * and fromJson walks each value recursively. It turns nested objects and arrays into maps and
 * lists, JSON null into null, and longs that fit in an int into Integer. Writing goes the other
 * way through toJson. Bad input to the string parsers is logged and returns null rather than
 * throwing.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** JSON text to MRGSMap/MRGSList (objects/arrays) and back. */
public final class MRGSJson {

    private MRGSJson() {
    }

    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        // Null input returns null without logging; text that isn't an object returns null after a
        // log line.
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.vp("MRGSJson: not a JSON object: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static MRGSList listWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            MRGSLog.vp("MRGSJson: not a JSON array: " + e.getMessage());
            return null;
        }
    }

    public static String stringWithMap(Map<?, ?> map) {
        return toJson(map).toString();
    }

    public static String stringWithList(List<?> list) {
        return toJson(list).toString();
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL is org.json's marker for JSON null; it becomes a real null in the map or
        // list.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Longs within int range are narrowed to Integer, so 42 comes back as an Integer while
        // 3000000000 stays a Long.
        if (value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE) {
            return ((Long) value).intValue();
        }
        return value;
    }

    /** Maps, collections and arrays become JSON objects and arrays; other values stay as they are. */
    public static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so a null key becomes "null"; a null value
                    // is stored as JSONObject.NULL because putting null would drop the key.
                    object.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : toJson(entry.getValue()));
                } catch (JSONException e) {
                    // A rejected value, such as a NaN double, is logged and its key left out,
                    // while the rest of the map still converts.
                    MRGSLog.vp("MRGSJson: skipped " + entry.getKey() + ": " + e.getMessage());
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Null items become JSONObject.NULL so the positions of the other items are kept.
                array.put(item == null ? JSONObject.NULL : toJson(item));
            }
            return array;
        }
        // Strings, numbers and booleans are returned as they are, for org.json to store directly.
        return value;
    }
}
