/*
 * Launches on a client target with a config that moves the block port to 40000 and whitelists only
 * example.org. It checks that the early service's selector is the JVM default and that the mod
 * reports it as active. It then checks that posting load complete on the mod bus restores the
 * selector that was default before launch.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.nointernet.early.EarlyNetworkGuard;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Launcher;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyInterceptionTest {

    @Test
    void earlyServiceInterceptsByItsConfigUntilLoadComplete(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/nointernet.json"),
                "{\"blockPort\": 40000, \"whitelist\": [\"example.org\"]}");
        // Captured before launch so the restored default can be compared by identity.
        ProxySelector original = ProxySelector.getDefault();
        URI whitelisted = URI.create("https://example.org/");

        IEventBus modBus = Launcher.load(gameDir, "client");

        // The early selector is the default, and the mod did not put a second one over it.
        ProxySelector early = ProxySelector.getDefault();
        assertSame(EarlyNetworkGuard.current(), early);
        assertTrue(NoInternet.isEarlyInterceptorActive());
        // A whitelisted URI gets exactly what the previous default selector returns.
        assertEquals(original.select(whitelisted), early.select(whitelisted));
        // api.mojang.com is blocked because the file's whitelist replaces the default list, which
        // would have let *.mojang.com through.
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 40000))),
                early.select(URI.create("https://api.mojang.com/")));

        modBus.post(new FMLLoadCompleteEvent());
        assertSame(original, ProxySelector.getDefault());
        // Releasing also clears the mod's interception flag.
        assertFalse(NoInternet.isIntercepting());
    }
}
