// Stand-in for ModLauncher's launch environment, handed to transformation services.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {

    <T> Optional<T> getProperty(TypesafeMap.Key<T> key);

    /** The keys of the properties the launcher sets. */
    final class Keys {
        private static final TypesafeMap.Key<Path> GAMEDIR_KEY = new TypesafeMap.Key<>(Path.class);
        private static final TypesafeMap.Key<String> LAUNCHTARGET_KEY = new TypesafeMap.Key<>(String.class);

        public static final Supplier<TypesafeMap.Key<Path>> GAMEDIR = () -> GAMEDIR_KEY;
        public static final Supplier<TypesafeMap.Key<String>> LAUNCHTARGET = () -> LAUNCHTARGET_KEY;

        private Keys() {
        }
    }
}
