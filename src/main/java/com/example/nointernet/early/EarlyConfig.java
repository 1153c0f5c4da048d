/*
 * Reads the switch, blocked port and host whitelist for the early guard from a JSON file with
 * regular expressions instead of a JSON library. Each field falls back to a built-in value when it
 * is missing or invalid. read scans the whole text once per field and takes the first match
 * anywhere in it, then builds a holder with final fields that callers query through the three
 * accessors. Any Throwable during reading or parsing returns defaults().
 */
package com.example.nointernet.early;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 最早阶段的精简配置读取器。
 *
 * <p>本模组需要在第一个模组类加载之前就完成网络拦截安装，因此这里用一个
 * 零依赖（仅 JDK）的极简解析器提前读取 {@code config/nointernet.json}。
 * 读取失败或字段缺失一律回落到内置默认值，绝不抛出异常。
 */
public final class EarlyConfig {

    /** 内置默认白名单：只放行 Mojang 官方域名。 */
    private static final List<String> DEFAULT_WHITELIST = List.of(
            "*.mojang.com",
            "*.minecraft.net",
            "*.minecraftservices.com");

    /**
     * Port the blocking proxy points at when the file gives none or gives one outside 1-65535.
     */
    private static final int DEFAULT_BLOCK_PORT = 54321;

    /** 通用值提取模式：字段缺失时保持默认值。 */
    private static final Pattern ENABLED_PATTERN =
            Pattern.compile("\"enabled\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PORT_PATTERN =
            Pattern.compile("\"blockPort\"\\s*:\\s*(\\d+)");
    /**
     * DOTALL lets the array span several lines, and the lazy match stops at the first ']' after
     * the opening '['.
     */
    private static final Pattern WHITELIST_PATTERN =
            Pattern.compile("\"whitelist\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL);
    private static final Pattern STRING_ITEM_PATTERN = Pattern.compile("\"([^\"]*)\"");

    private final boolean enabled;
    private final int blockPort;
    private final List<String> whitelist;

    private EarlyConfig(boolean enabled, int blockPort, List<String> whitelist) {
        this.enabled = enabled;
        this.blockPort = blockPort;
        this.whitelist = whitelist;
    }

    public boolean enabled() {
        return enabled;
    }

    public int blockPort() {
        return blockPort;
    }

    public List<String> whitelist() {
        return whitelist;
    }

    /** 返回完全默认的配置（启用拦截、默认白名单）。 */
    public static EarlyConfig defaults() {
        // Each call copies the default list, so every caller gets its own mutable list apart from
        // the constant.
        return new EarlyConfig(true, DEFAULT_BLOCK_PORT, new ArrayList<>(DEFAULT_WHITELIST));
    }

    /**
     * 从指定文件读取配置；文件不存在或解析失败时返回默认配置。
     *
     * @param file 配置文件路径，可为 null
     */
    public static EarlyConfig read(Path file) {
        if (file == null) {
            return defaults();
        }
        try {
            if (!Files.isRegularFile(file)) {
                return defaults();
            }
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);

            boolean enabled = true;
            Matcher enabledMatcher = ENABLED_PATTERN.matcher(text);
            // The first occurrence wins; the pattern ignores case and Boolean.parseBoolean does
            // too, so 'TRUE' gives true.
            if (enabledMatcher.find()) {
                enabled = Boolean.parseBoolean(enabledMatcher.group(1));
            }

            int blockPort = DEFAULT_BLOCK_PORT;
            Matcher portMatcher = PORT_PATTERN.matcher(text);
            if (portMatcher.find()) {
                // The digit capture can exceed int range, e.g. '99999999999', in which case
                // parseInt throws and the catch returns full defaults; in-range values such as 0
                // or 70000 just keep the default port.
                int parsed = Integer.parseInt(portMatcher.group(1));
                if (parsed >= 1 && parsed <= 65535) {
                    blockPort = parsed;
                }
            }

            List<String> rules = new ArrayList<>();
            Matcher whitelistMatcher = WHITELIST_PATTERN.matcher(text);
            if (whitelistMatcher.find()) {
                Matcher itemMatcher = STRING_ITEM_PATTERN.matcher(whitelistMatcher.group(1));
                while (itemMatcher.find()) {
                    String rule = itemMatcher.group(1).trim();
                    if (!rule.isEmpty()) {
                        rules.add(rule);
                    }
                }
            }
            // An absent, empty or all-blank array yields the default whitelist, so this file can
            // never leave the guard blocking every host.
            if (rules.isEmpty()) {
                rules.addAll(DEFAULT_WHITELIST);
            }
            return new EarlyConfig(enabled, blockPort, rules);
        } catch (Throwable t) {
            System.out.println("[NoInternet/Early] 读取配置文件失败，使用内置默认值：" + t);
            return defaults();
        }
    }
}
