/*
 * Holds the mod's settings as mutable static fields and fills them from nointernet.json in the
 * loader's config directory. When the file is missing, load writes it from the current field
 * values. Otherwise load overrides each field only when its key is present and usable, so absent
 * keys keep their initial values. Read errors are logged, not thrown. The whitelist list object is
 * never replaced, only cleared and refilled, so code iterating it sees the new rules.
 */
package com.example.nointernet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 简单的 JSON 配置加载器。
 * 文件位置：config/nointernet.json
 */
public final class NoInternetConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing only affects the generated default file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<String> DEFAULT_WHITELIST = List.of(
            "*.mojang.com",
            "*.minecraft.net",
            "*.minecraftservices.com"
    );

    public static boolean enabled = true;
    public static int blockPort = 54321;
    /**
     * Proxy selection iterates this list directly, which is why load changes its contents in place
     * instead of assigning a new list.
     */
    public static final List<String> whitelist = new ArrayList<>(DEFAULT_WHITELIST);

    private NoInternetConfig() {}

    public static void load() {
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("nointernet.json");
            // On the first run the defaults are written and nothing is parsed, so all fields keep
            // their initial values.
            if (Files.notExists(file)) {
                writeDefault(file);
                LOGGER.info("[NoInternet] 已生成默认配置文件：{}", file);
                return;
            }
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // A root that is an array, a primitive or JSON null is rejected through the catch
                // below, which keeps the current values.
                if (parsed == null || !parsed.isJsonObject()) {
                    throw new IllegalStateException("配置根节点必须是 JSON 对象");
                }
                root = parsed.getAsJsonObject();
            }
            if (root.has("enabled") && !root.get("enabled").isJsonNull()) {
                // A value getAsBoolean cannot convert, such as an object, throws into the catch.
                // Fields are assigned as they are read, so keys handled earlier stay applied.
                enabled = root.get("enabled").getAsBoolean();
            }
            if (root.has("blockPort") && !root.get("blockPort").isJsonNull()) {
                int port = root.get("blockPort").getAsInt();
                // Example: 0 or 70000 is rejected with a warning and the earlier port is kept,
                // while 8080 is accepted.
                if (port >= 1 && port <= 65535) {
                    blockPort = port;
                } else {
                    LOGGER.warn("[NoInternet] blockPort={} 超出范围，沿用默认值 {}", port, blockPort);
                }
            }
            // A whitelist value that is not an array is ignored, and the current list is kept.
            if (root.has("whitelist") && root.get("whitelist").isJsonArray()) {
                List<String> parsedRules = new ArrayList<>();
                JsonArray array = root.getAsJsonArray("whitelist");
                for (JsonElement element : array) {
                    // Number and boolean entries become their text form through getAsString;
                    // nested arrays, objects and nulls are skipped.
                    if (element != null && element.isJsonPrimitive()) {
                        String rule = element.getAsString().trim();
                        if (!rule.isEmpty()) parsedRules.add(rule);
                    }
                }
                whitelist.clear();
                // If every entry was blank or skipped, the built-in defaults are used, because an
                // empty whitelist would send every host to the local proxy.
                whitelist.addAll(parsedRules.isEmpty() ? DEFAULT_WHITELIST : parsedRules);
            }
            LOGGER.info("[NoInternet] 配置已加载：enabled={}，blockPort={}，白名单={}",
                    enabled, blockPort, whitelist);
        } catch (Exception e) {
            LOGGER.warn("[NoInternet] 读取配置失败，回退到默认值：{}", e.toString());
        }
    }

    private static void writeDefault(Path file) {
        try {
            Path parent = file.getParent();
            // getParent is null for a bare relative file name.
            if (parent != null) Files.createDirectories(parent);
            JsonObject root = new JsonObject();
            // Written from the current fields, which on the first run still hold the initial
            // defaults.
            root.addProperty("enabled", enabled);
            root.addProperty("blockPort", blockPort);
            JsonArray array = new JsonArray();
            for (String rule : whitelist) array.add(rule);
            root.add("whitelist", array);
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (Exception e) {
            // Failure only costs the file on disk; the in-memory defaults still apply for this
            // run.
            LOGGER.warn("[NoInternet] 写入默认配置失败（不影响拦截功能）：{}", e.toString());
        }
    }
}
