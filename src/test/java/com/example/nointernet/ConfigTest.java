/*
 * Exercises both config readers against JSON files in a fresh temporary game directory.
 * NoInternetConfig.load fills static fields and writes the defaults when no file exists.
 * EarlyConfig.read returns a value object. The first test reloads the same file several times, so
 * each step's expectations rely on the fields left by the step before.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.nointernet.early.EarlyConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    /**
     * Default whitelist that both readers fall back to.
     */
    private static final List<String> DEFAULT_WHITELIST =
            List.of("*.mojang.com", "*.minecraft.net", "*.minecraftservices.com");

    @TempDir
    Path gameDir;

    @Test
    void modConfigWritesDefaultsThenFollowsTheFile() throws IOException {
        FMLPaths.setGameDir(gameDir);
        Path file = gameDir.resolve("config/nointernet.json");

        NoInternetConfig.load();
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(written.get("enabled").getAsBoolean());
        assertEquals(54321, written.get("blockPort").getAsInt());
        assertEquals(DEFAULT_WHITELIST.size(), written.getAsJsonArray("whitelist").size());

        // Whitelist entries are trimmed, so the padded example.org entry is stored without its
        // spaces.
        Files.writeString(file, "{\"enabled\": false, \"blockPort\": 40000, \"whitelist\": [\" example.org \"]}");
        NoInternetConfig.load();
        assertFalse(NoInternetConfig.enabled);
        assertEquals(40000, NoInternetConfig.blockPort);
        assertEquals(List.of("example.org"), NoInternetConfig.whitelist);

        // 65536 is one past the largest port, so blockPort keeps 40000 from the previous load,
        // while a whitelist of only blank entries falls back to the default list.
        Files.writeString(file, "{\"blockPort\": 65536, \"whitelist\": [\" \"]}");
        NoInternetConfig.load();
        assertEquals(40000, NoInternetConfig.blockPort);
        assertEquals(DEFAULT_WHITELIST, NoInternetConfig.whitelist);

        // Truncated JSON cannot be parsed, and enabled and blockPort keep their earlier values
        // rather than returning to the defaults.
        Files.writeString(file, "{\"enabled\": true, \"blockPort\": ");
        NoInternetConfig.load();
        assertFalse(NoInternetConfig.enabled);
        assertEquals(40000, NoInternetConfig.blockPort);
    }

    @Test
    void earlyConfigFallsBackToDefaults() throws IOException {
        assertDefaults(EarlyConfig.read(gameDir.resolve("missing.json")));

        Path file = gameDir.resolve("nointernet.json");
        // A port too large even for an int makes EarlyConfig return the full defaults, dropping
        // the valid enabled and whitelist values as well.
        Files.writeString(file, "{\"enabled\": false, \"blockPort\": 99999999999, \"whitelist\": [\"example.org\"]}");
        assertDefaults(EarlyConfig.read(file));
    }

    private static void assertDefaults(EarlyConfig config) {
        assertTrue(config.enabled());
        assertEquals(54321, config.blockPort());
        assertEquals(DEFAULT_WHITELIST, config.whitelist());
    }
}
