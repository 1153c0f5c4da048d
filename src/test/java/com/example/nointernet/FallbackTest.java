package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FallbackTest {

    @Test
    void modInstallsItsOwnSelectorUntilTheTitleScreen(@TempDir Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        ProxySelector original = ProxySelector.getDefault();
        // The bus the mod registers on; posting load complete to it at the end checks the second
        // release path.
        IEventBus modBus = BusBuilder.builder().build();

        new NoInternet(modBus);
        ProxySelector fallback = ProxySelector.getDefault();
        assertNotSame(original, fallback);
        assertTrue(NoInternet.isIntercepting());
        // No early selector exists here, so the mod reports none as active even though it
        // intercepts.
        assertFalse(NoInternet.isEarlyInterceptorActive());
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 54321))),
                fallback.select(URI.create("https://example.org/")));

        // Only the screen type matters: a plain Screen's init leaves the fallback selector
        // installed.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new Screen()));
        assertSame(fallback, ProxySelector.getDefault());

        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new TitleScreen()));
        assertSame(original, ProxySelector.getDefault());
        assertFalse(NoInternet.isIntercepting());

        // The later release finds nothing to undo.
        modBus.post(new FMLLoadCompleteEvent());
        assertSame(original, ProxySelector.getDefault());
    }
}
