// Stand-in for NeoForge's game paths: only the config folder, under a game dir the launcher sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Paths.get(".");

    /** Set by the launcher before any mod is constructed. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
