// Stand-in for ModLauncher's map of typed launch properties.
package cpw.mods.modlauncher.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class TypesafeMap {

    private final Map<Key<?>, Object> values = new HashMap<>();

    public <T> void put(Key<T> key, T value) {
        values.put(key, value);
    }

    public <T> Optional<T> get(Key<T> key) {
        return Optional.ofNullable(key.type.cast(values.get(key)));
    }

    /** A property with the type of its value; keys are compared by identity. */
    public static final class Key<T> {
        private final Class<T> type;

        public Key(Class<T> type) {
            this.type = type;
        }
    }
}
