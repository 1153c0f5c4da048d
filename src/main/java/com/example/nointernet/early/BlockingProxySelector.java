package com.example.nointernet.early;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

/**
 * 安装在 {@link ProxySelector#setDefault} 的“卫哨兵”：
 * 所有未加入白名单的域名请求都会被重定向到本机一个从不监听的端口，
 * 从而在 TCP 层面被拒绝（瞬间 ConnectException），加载阶段的各种网络
 * 探测与下载尽快自然失败、不再等待超时。
 *
 * 该类必须只使用 JDK 自身的类型，绝不能引用本模组或其它库的类。
 */
public final class BlockingProxySelector extends ProxySelector {

    /** 本类的全限定类名。 */
    public static final String CLASS_NAME =
            "com.example.nointernet.early.BlockingProxySelector";

    /** 安装前已存在的代理选择器，白名单域名将直接委派给它，以免误伤其它模组。 */
    private final ProxySelector delegate;
    /** 被拒目标的诱导端口（本机应始终关闭）。 */
    private final int blockPort;
    /** 当前生效的白名单域名模式（支持 {@code *.example.com} 与精确匹配）。 */
    private volatile List<String> whitelist;

    public BlockingProxySelector(ProxySelector delegate, int blockPort, List<String> whitelist) {
        this.delegate = delegate;
        this.blockPort = blockPort;
        this.whitelist = whitelist;
    }

    @Override
    public List<Proxy> select(URI uri) {
        // A null URI gets a direct connection rather than the blocking proxy.
        if (uri == null) {
            return List.of(Proxy.NO_PROXY);
        }
        if (isWhitelisted(uri)) {
            // With no saved selector, whitelisted hosts connect directly.
            return delegate == null ? List.of(Proxy.NO_PROXY) : delegate.select(uri);
        }
        // 非白名单：诱导到本机不存在的端口，连接立刻被拒绝
        return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", blockPort)));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // 诱导端口本就不存在，失败完全符合预期，无需处理
    }

    /** 恢复真实网络：把原始的代理选择器重新设为全局默认。 */
    public void restore() {
        try {
            ProxySelector.setDefault(delegate);
        } catch (Throwable t) {
            System.err.println("[NoInternet/Early] 恢复原始代理选择器失败：" + t);
        }
    }

    public ProxySelector originalSelector() {
        return delegate;
    }

    public void updateWhitelist(List<String> rules) {
        // Null or empty lists are ignored, so this method can never empty the whitelist, which
        // would block every host.
        if (rules != null && !rules.isEmpty()) {
            this.whitelist = rules;
        }
    }

    public int blockPort() {
        return blockPort;
    }

    public List<String> whitelist() {
        return whitelist;
    }

    private boolean isWhitelisted(URI uri) {
        String host = uri.getHost();
        // URIs without a host, such as opaque ones, count as not whitelisted and get the blocking
        // proxy.
        if (host == null || host.isEmpty()) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        for (String rule : whitelist) {
            if (matches(normalized, rule)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String host, String rawRule) {
        if (rawRule == null) {
            return false;
        }
        String rule = rawRule.trim().toLowerCase(Locale.ROOT);
        if (rule.isEmpty()) {
            return false;
        }
        // A leading '*.' accepts the bare domain and any subdomain: '*.example.com' matches
        // 'example.com' and 'a.b.example.com' but not 'badexample.com'.
        if (rule.startsWith("*.")) {
            String bare = rule.substring(2);
            return host.equals(bare) || host.endsWith("." + bare);
        }
        // Any other '*' becomes '.*' with dots escaped, and the whole host must match, e.g.
        // 'cdn*.example.org' accepts 'cdn1.example.org'.
        if (rule.indexOf('*') >= 0) {
            String regex = rule.replace(".", "\\.").replace("*", ".*");
            return host.matches(regex);
        }
        return host.equals(rule);
    }
}
