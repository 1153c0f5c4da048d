package com.example.nointernet;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * 纯客户端模组：在游戏加载阶段通过自定义 ProxySelector 把非白名单请求指向本地 127.0.0.1 上的端口，
 * 白名单中的域名照常放行。所有模组加载完成或标题画面初始化完成后恢复原始 ProxySelector。
 *
 * 若最早加载阶段已安装拦截器，则本模组不再重复安装，只在加载完成后解除它。
 *
 * 可通过 config/nointernet.json 调整行为。
 */
@Mod(value = NoInternet.MODID, dist = Dist.CLIENT)
public final class NoInternet {

    public static final String MODID = "nointernet";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 最早加载阶段安装的拦截器的类名：ProxySelector.getDefault() 的类名与之相同时，
     * 视为最早阶段拦截器已生效。
     */
    private static final String EARLY_SELECTOR_CLASS = "com.example.nointernet.early.BlockingProxySelector";

    /**
     * Holds the JVM default that was in place when this mod installed its own selector; it is put
     * back on stop and cleared afterwards. It is null if getDefault threw or there was no default,
     * and restoring then sets the default to null.
     */
    private static ProxySelector originalSelector;
    /**
     * Written only under the class lock, but volatile so that isIntercepting can read it without
     * locking.
     */
    private static volatile boolean intercepting = false;

    public NoInternet(IEventBus modBus) {
        // Must run first, because startIntercepting reads enabled, blockPort and whitelist from
        // the config.
        NoInternetConfig.load();

        // 有最早期拦截器时不重复安装；否则在配置启用时立刻安装一份兜底 ProxySelector。
        if (isEarlyInterceptorActive()) {
            LOGGER.info("[NoInternet] 已检测到最早加载阶段（ModLauncher）安装的网络拦截器，模组本体不重复安装");
        } else if (NoInternetConfig.enabled) {
            LOGGER.warn("[NoInternet] 未检测到最早加载阶段的拦截器，回退为模组构造阶段安装（优先级较低）");
            startIntercepting();
        } else {
            LOGGER.info("[NoInternet] 配置中 enabled=false，本次启动不拦截网络访问");
        }

        // 所有模组加载完成后解除拦截。
        modBus.addListener(this::onLoadComplete);
        // 标题画面初始化完成时同样解除拦截。
        NeoForge.EVENT_BUS.addListener(this::onScreenInit);
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        stopIntercepting("FMLLoadCompleteEvent");
    }

    /**
     * 屏幕初始化完毕时检查：如果是 TitleScreen，恢复联网。
     */
    private void onScreenInit(ScreenEvent.Init.Post event) {
        // Any other screen leaves interception in place.
        if (event.getScreen() instanceof TitleScreen) {
            stopIntercepting("TitleScreen");
        }
    }

    private static synchronized void startIntercepting() {
        // Without this guard, a second call would save this mod's own selector as the original, so
        // restoring would not undo anything.
        if (intercepting) return;
        try {
            // If reading the default throws, null becomes the delegate, and whitelisted URIs then
            // connect directly.
            originalSelector = ProxySelector.getDefault();
        } catch (Throwable t) {
            originalSelector = null;
        }
        // The port is copied into the selector now, so a later config change does not move it,
        // while the whitelist is read again on every select.
        ProxySelector.setDefault(new BlockingProxySelector(originalSelector, NoInternetConfig.blockPort));
        intercepting = true;
        LOGGER.info("[NoInternet] 加载阶段网络拦截已启用：非白名单请求将指向 127.0.0.1:{}，白名单={}",
                NoInternetConfig.blockPort, NoInternetConfig.whitelist);
    }

    private static synchronized void stopIntercepting(String reason) {
        if (intercepting) {
            try {
                // The saved selector is restored even if it is null. A failure is only logged, and
                // the state is reset anyway so a later call does not try again.
                ProxySelector.setDefault(originalSelector);
            } catch (Throwable t) {
                LOGGER.warn("[NoInternet] 恢复原始 ProxySelector 失败：{}", t.toString());
            }
            intercepting = false;
            originalSelector = null;
            LOGGER.info("[NoInternet] 游戏加载完成（{}），已恢复客户端网络访问（来源=模组内部兜底拦截器）", reason);
            return;
        }
        // 本模组这边并没安装；若最早加载阶段装好了拦截器，在这里卸掉。
        if (releaseEarlyInterceptor()) {
            LOGGER.info("[NoInternet] 游戏加载完成（{}），已恢复客户端网络访问（来源=最早加载阶段拦截器）", reason);
        }
    }

    /**
     * 返回当前是否有拦截器生效（本模组安装的或最早加载阶段安装的）。
     */
    public static boolean isIntercepting() {
        return intercepting || isEarlyInterceptorActive();
    }

    public static boolean isEarlyInterceptorActive() {
        return earlyInterceptor() != null;
    }

    /**
     * 通过反射调用最早期拦截器上的 {@code restore()} 复原原生 ProxySelector；
     * 找不到早期拦截器实例或调用失败时返回 {@code false}。
     */
    private static boolean releaseEarlyInterceptor() {
        ProxySelector current = earlyInterceptor();
        if (current == null) {
            return false;
        }
        try {
            // The early class is known here only by name, so restore is found by reflection. Any
            // lookup or invocation error, including one thrown inside restore, is logged and
            // reported as false.
            Method restore = current.getClass().getMethod("restore");
            restore.invoke(current);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[NoInternet] 解除最早加载阶段的拦截器失败：{}", t.toString());
            return false;
        }
    }

    private static ProxySelector earlyInterceptor() {
        try {
            ProxySelector current = ProxySelector.getDefault();
            if (current == null) return null;
            // The class name must match exactly, so a subclass or a wrapping selector is not
            // treated as the early interceptor.
            if (!EARLY_SELECTOR_CLASS.equals(current.getClass().getName())) {
                return null;
            }
            return current;
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean isWhitelisted(URI uri) {
        String host = uri.getHost();
        // URIs without a host, such as opaque ones, are never whitelisted and so get the local
        // proxy.
        if (host == null || host.isEmpty()) return false;
        // Lowercased with ROOT so that case never affects matching; matches applies the same
        // treatment to each rule.
        String normalized = host.toLowerCase(Locale.ROOT);
        for (String rule : NoInternetConfig.whitelist) {
            if (matches(normalized, rule)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String host, String rawRule) {
        if (rawRule == null) return false;
        String rule = rawRule.trim().toLowerCase(Locale.ROOT);
        if (rule.isEmpty()) return false;
        // Example: '*.mojang.com' gives bare 'mojang.com', which matches 'mojang.com' and
        // 'api.mojang.com' but not 'notmojang.com', because the suffix check includes the dot.
        if (rule.startsWith("*.")) {
            String bare = rule.substring(2);
            return host.equals(bare) || host.endsWith("." + bare);
        }
        if (rule.indexOf('*') >= 0) {
            // 其他含 '*' 的规则：每个 '*' 匹配任意字符，转为正则
            String regex = rule.replace(".", "\\.").replace("*", ".*");
            // Example: 'api*.minecraft.net' becomes 'api.*\.minecraft\.net', which must match the
            // whole host, so 'api2.minecraft.net' passes and 'x.api.minecraft.net' does not.
            return host.matches(regex);
        }
        // A rule without '*' needs an exact host match.
        return host.equals(rule);
    }

    /**
     * Installed as the JVM-wide default, so it answers for every connection that consults
     * ProxySelector while it is in place.
     */
    private static final class BlockingProxySelector extends ProxySelector {
        private final ProxySelector delegate;
        private final int blockPort;

        private BlockingProxySelector(ProxySelector delegate, int blockPort) {
            this.delegate = delegate;
            this.blockPort = blockPort;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // A null URI gets a direct connection rather than an exception.
            if (uri == null) return List.of(Proxy.NO_PROXY);
            if (isWhitelisted(uri)) {
                // Whitelisted hosts get whatever the saved selector would have chosen, or a direct
                // connection if none was saved.
                return delegate == null ? List.of(Proxy.NO_PROXY) : delegate.select(uri);
            }
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", blockPort)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // 忽略连接失败通知，不转发给原始 ProxySelector。
        }
    }
}
