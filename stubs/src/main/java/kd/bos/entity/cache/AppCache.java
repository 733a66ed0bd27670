// Stand-in for the host platform's application cache: in-memory regions shared by the whole JVM.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new HashMap<>();

    public static synchronized IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new Region());
    }

    public static synchronized void clear() {
        for (IAppCache cache : REGIONS.values()) {
            ((Region) cache).values.clear();
        }
    }

    private static class Region implements IAppCache {
        /**
         * Values stay as the same objects in this JVM's memory, unlike the platform, whose
         * application cache is shared between servers.
         */
        private final Map<String, Object> values = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T get(String key, Class<T> type) {
            return (T) values.get(key);
        }

        @Override
        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
        }
    }
}
