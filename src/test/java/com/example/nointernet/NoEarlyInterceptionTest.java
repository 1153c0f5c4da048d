/*
 * Checks that nothing is installed in two cases. One is a server launch target, where the mod is
 * not constructed and the early guard stays inactive. The other is a client launch whose config
 * disables the mod.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.nointernet.early.EarlyNetworkGuard;

import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoEarlyInterceptionTest {

    @Test
    void serverTargetAndDisabledConfigInstallNothing(@TempDir Path gameDir) throws Exception {
        ProxySelector original = ProxySelector.getDefault();

        Launcher.load(gameDir, "server");
        assertSame(original, ProxySelector.getDefault());
        assertFalse(EarlyNetworkGuard.isActive());

        Files.createDirectories(gameDir.resolve("config"));
        // Only enabled is given, and that alone keeps both the early guard and the constructed mod
        // from intercepting.
        Files.writeString(gameDir.resolve("config/nointernet.json"), "{\"enabled\": false}");
        Launcher.load(gameDir, "client");
        assertSame(original, ProxySelector.getDefault());
        assertFalse(EarlyNetworkGuard.isActive());
        assertFalse(NoInternet.isIntercepting());
    }
}
