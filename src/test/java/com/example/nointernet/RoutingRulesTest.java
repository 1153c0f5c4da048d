package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.nointernet.early.BlockingProxySelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutingRulesTest {

    /**
     * A dotted wildcard, a wildcard after a prefix letter, and an exact host in mixed case.
     */
    private static final List<String> RULES = List.of("*.mojang.com", "a*.net", "Example.ORG");
    private static final List<Proxy> ORIGINAL_ROUTE =
            List.of(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("original", 1080)));
    private static final List<Proxy> BLOCKED =
            List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 40000)));
    private static final URI MOJANG = URI.create("https://mojang.com/");

    private static final ProxySelector ORIGINAL = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            return ORIGINAL_ROUTE;
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    @Test
    void earlySelectorRoutesByRules() {
        assertRoutes(new BlockingProxySelector(ORIGINAL, 40000, RULES));
    }

    @Test
    void fallbackSelectorRoutesByRules(@TempDir Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/nointernet.json"),
                "{\"blockPort\": 40000, \"whitelist\": [\"*.mojang.com\", \"a*.net\", \"Example.ORG\"]}");
        FMLPaths.setGameDir(gameDir);
        // Set before the mod is constructed, so the selector it installs wraps ORIGINAL.
        ProxySelector.setDefault(ORIGINAL);

        new NoInternet(BusBuilder.builder().build());
        assertRoutes(ProxySelector.getDefault());
    }

    @Test
    void earlySelectorWithoutOriginalGoesDirectAndKeepsItsWhitelist() {
        // With a null original a matching URL goes direct with NO_PROXY, and mojang.com still does
        // so after the null and empty updates.
        BlockingProxySelector selector = new BlockingProxySelector(null, 40000, RULES);
        selector.updateWhitelist(null);
        selector.updateWhitelist(List.of());
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(MOJANG));

        // A non-empty update replaces the rules, so mojang.com is now blocked.
        selector.updateWhitelist(List.of("example.net"));
        assertEquals(BLOCKED, selector.select(MOJANG));
    }

    private static void assertRoutes(ProxySelector selector) {
        // *.mojang.com matches the bare domain and deeper subdomains, the star in a*.net spans
        // dots as in a.b.net, and matching ignores case.
        for (String url : List.of("https://mojang.com/", "https://a.b.mojang.com/", "https://abc.net/",
                "https://a.b.net/", "https://EXAMPLE.org/")) {
            assertEquals(ORIGINAL_ROUTE, selector.select(URI.create(url)), url);
        }
        // evilmojang.com shows the dotted wildcard needs a dot boundary, b.net lacks the prefix
        // letter, an exact rule covers no subdomain, and a file URI is blocked.
        for (String url : List.of("https://evilmojang.com/", "https://b.net/", "https://www.example.org/",
                "file:///tmp/x")) {
            assertEquals(BLOCKED, selector.select(URI.create(url)), url);
        }
        // A null URI goes direct instead of throwing.
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(null));
    }
}
