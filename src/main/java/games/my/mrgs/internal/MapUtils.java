package games.my.mrgs.internal;

import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * The value under key, or def when the map is null or holds no value there.
     */
    public static Object get(Map map, Object key, Object def) {
        Object value = map == null ? null : map.get(key);
        return value != null ? value : def;
    }

    /**
     * Puts the value only when it is not null.
     */
    @SuppressWarnings("unchecked")
    public static void putOpt(Map map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
