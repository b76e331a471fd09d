// Stand-in for MMKV (its native library can't load here): a key-value store per id, kept in this process.
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

public class MMKV {
    private static final Map<String, MMKV> STORES = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();

    public static synchronized MMKV mmkvWithID(String id, int mode) {
        return STORES.computeIfAbsent(id, k -> new MMKV());
    }

    public synchronized void clearAll() {
        values.clear();
    }

    public synchronized boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }
}
