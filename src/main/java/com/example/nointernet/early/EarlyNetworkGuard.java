/*
 * Installs the blocking proxy selector as the JVM-wide default on client launches when the config
 * allows. The selector is kept in a static volatile field that install, the watchdog and the
 * accessors share. install is synchronized and returns early once a selector is recorded, so it
 * installs at most one. After installation a daemon thread sleeps ten minutes and then restores
 * the original selector if the blocker is still the default. The config path and the client check
 * read ModLauncher environment properties and fall back to system properties when those fail.
 */
package com.example.nointernet.early;

import cpw.mods.modlauncher.api.IEnvironment;

import java.net.ProxySelector;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * 最早阶段的“卫哨兵”安装器。
 *
 * <p>在 ModLauncher 提供的 {@link IEnvironment} 可用的瞬间（此时绝大多数模组的
 * 类还没有被加载），立刻把一个 {@link BlockingProxySelector} 设为全局默认，
 * 之后所有非白名单域名的网络请求都会被重定向到本机一个不存在的端口，
 * 在加载阶段尽早被干净地拒绝。
 *
 * <p>本类与它引用到的 {@link BlockingProxySelector}、{@link EarlyConfig} 都只使用
 * JDK 自带类型，避免在安装时触发其它模组类的提前加载。
 */
public final class EarlyNetworkGuard {

    private static final String TAG = "[NoInternet/Early]";
    private static final String CONFIG_FILE_NAME = "nointernet.json";

    /** 安全网兜底时长（毫秒）：10 分钟后无论如何自动恢复真实网络。 */
    private static final long AUTO_RESTORE_MILLIS = 10L * 60L * 1000L;

    /**
     * Non-null from a successful install until the watchdog restores; the watchdog and the
     * accessors read it without locking.
     */
    private static volatile BlockingProxySelector installed;

    private EarlyNetworkGuard() {
    }

    /**
     * 安装早期网络拦截。
     *
     * @param environment 由转换服务初始化时提供的环境对象
     * @return 是否已安装（服务端环境或配置关闭时为 false）
     */
    public static synchronized boolean install(IEnvironment environment) {
        // A repeat call returns true without reading the config again or starting a second
        // watchdog.
        if (installed != null) {
            return true;
        }
        // 仅在客户端安装，服务端直接跳过
        if (!isClient(environment)) {
            System.out.println(TAG + " 当前为服务端环境，跳过网络拦截安装");
            return false;
        }

        EarlyConfig config = EarlyConfig.read(resolveConfigPath(environment));
        if (!config.enabled()) {
            System.out.println(TAG + " 配置中 enabled=false，跳过最早阶段的网络拦截");
            return false;
        }

        ProxySelector original;
        try {
            // If the current default cannot be read, original stays null, so whitelisted hosts
            // will connect directly.
            original = ProxySelector.getDefault();
        } catch (Throwable t) {
            original = null;
        }

        BlockingProxySelector selector =
                new BlockingProxySelector(original, config.blockPort(), config.whitelist());
        // If setDefault throws, installed stays null and no watchdog starts, so a later call can
        // try again.
        ProxySelector.setDefault(selector);
        installed = selector;
        System.out.println(TAG + " 已在模组加载之前安装网络拦截器：非白名单请求 -> 127.0.0.1:"
                + config.blockPort() + "，白名单=" + config.whitelist());
        startWatchdog();
        return true;
    }

    /**
     * 启动看门狗：后台守护线程在 {@link #AUTO_RESTORE_MILLIS} 后被唤醒。
     * 若此时拦截器仍是全局默认，就自动恢复原始网络访问，绝不让游戏永久断网；
     * 若拦截器已被替换或已恢复，则什么都不做。
     */
    private static void startWatchdog() {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(AUTO_RESTORE_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt cancels the automatic restore entirely, after keeping the interrupt
                // flag set.
                Thread.currentThread().interrupt();
                return;
            }
            BlockingProxySelector active = installed;
            // The identity check means that if anything else replaced the default after
            // installation, the watchdog leaves that default in place and does not clear
            // installed.
            if (active != null && ProxySelector.getDefault() == active) {
                active.restore();
                installed = null;
                System.out.println(TAG + " 安全网触发：加载已超过 "
                        + (AUTO_RESTORE_MILLIS / 60000L) + " 分钟仍未收到恢复指令，已自动恢复网络访问");
            }
        }, "NoInternet-EarlyWatchdog");
        // As a daemon, the sleeping thread does not keep the JVM running at exit.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    public static boolean isActive() {
        return installed != null;
    }

    public static BlockingProxySelector current() {
        return installed;
    }

    /** 根据环境信息定位配置文件；拿不到游戏目录时退回到工作目录。 */
    private static Path resolveConfigPath(IEnvironment environment) {
        try {
            Path gameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElse(null);
            if (gameDir != null) {
                return gameDir.resolve("config").resolve(CONFIG_FILE_NAME);
            }
        } catch (Throwable ignored) {
            // 进入兜底分支
        }
        // The fallback resolves against the working directory, or against '.' when user.dir is
        // unset, giving <cwd>/config/nointernet.json.
        return Paths.get(System.getProperty("user.dir", ".")).resolve("config").resolve(CONFIG_FILE_NAME);
    }

    /** 判定当前是否为客户端启动目标。 */
    private static boolean isClient(IEnvironment environment) {
        try {
            String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get())
                    .orElse("");
            if (!target.isEmpty()) {
                String normalized = target.toLowerCase(Locale.ROOT);
                // 'client' is tested before 'server', so a target containing both counts as a
                // client; a target with neither falls through to the command-line check.
                if (normalized.contains("client")) {
                    return true;
                }
                if (normalized.contains("server")) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
            // 进入兜底分支
        }
        // 兜底：从 Java 启动命令行判断是否为服务端
        String command = System.getProperty("sun.java.command", "").toLowerCase(Locale.ROOT);
        // sun.java.command holds the main class and arguments when the JVM sets it; the same
        // client-before-server order applies, and an empty value ends as client.
        if (command.contains("client")) {
            return true;
        }
        if (command.contains("server")) {
            return false;
        }
        // 无法判定时按客户端处理
        return true;
    }
}
