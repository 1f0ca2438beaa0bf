/*
 * Expands placeholders in rule text in a fixed order: this plugin's percent tokens, then its brace
 * tokens, then PlaceholderAPI when that plugin is loaded, and finally the command label and full
 * command. PlaceholderAPI is located by reflection once. Its method is cached in static state that
 * all threads share.
 */
package com.dorvito.cmdfx.util;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Placeholders {

    private static volatile boolean checked;
    private static volatile boolean papiAvailable;
    /**
     * Written only inside the synchronized block, before checked is set to true. A thread that
     * reads checked as true therefore also sees this value.
     */
    private static Method papiSetPlaceholders;

    private Placeholders() {
    }

    public static String apply(Player player, String text, String pluginName, String commandLabel, String fullCommand) {
        // Null or empty text yields an empty string, which callers treat as nothing to send.
        if (text == null || text.isEmpty()) return "";

        String out = text;

        // These character checks skip the replace chains when the text holds no token of that
        // form.
        if (out.indexOf('%') != -1) {
            out = replaceCmdFxPercent(out, player, pluginName);
        }

        if (out.indexOf('{') != -1) {
            out = replaceCmdFxBraces(out, player, pluginName);
        }

        out = applyPapi(player, out);

        // The typed command goes in last, so PlaceholderAPI does not expand it
        String cmd = safe(commandLabel, "");
        String full = safe(fullCommand, "");
        // Both token styles are replaced. For example, "{player} used /{command}" for a player
        // named Builder with label spawn becomes "Builder used /spawn".
        return out.replace("%cmdfx_command%", cmd).replace("%cmdfx_full_command%", full)
                .replace("{command}", cmd).replace("{full_command}", full);
    }

    private static String replaceCmdFxPercent(String text, Player player, String pluginName) {
        String pName = playerName(player);
        String uuid = playerUuid(player);
        String world = playerWorld(player);

        // A null or blank plugin name is shown as GLOBAL.
        String plugin = safe(pluginName, "GLOBAL");

        return text
                .replace("%cmdfx_player%", pName)
                .replace("%cmdfx_uuid%", uuid)
                .replace("%cmdfx_world%", world)
                .replace("%cmdfx_plugin%", plugin);
    }

    private static String replaceCmdFxBraces(String text, Player player, String pluginName) {
        String pName = playerName(player);
        String uuid = playerUuid(player);
        String world = playerWorld(player);

        String plugin = safe(pluginName, "GLOBAL");

        return text
                .replace("{player}", pName)
                .replace("{uuid}", uuid)
                .replace("{world}", world)
                .replace("{plugin}", plugin);
    }

    private static String applyPapi(Player player, String text) {
        if (player == null) return text;
        if (text == null || text.isEmpty()) return text;
        if (text.indexOf('%') == -1) return text;
        if (!isPapiAvailable()) return text;

        try {
            // The target method is static, so the receiver is null. A non-string result or any
            // thrown error returns the text unchanged.
            Object result = papiSetPlaceholders.invoke(null, player, text);
            return result instanceof String ? (String) result : text;
        } catch (Throwable ignored) {
            return text;
        }
    }

    private static boolean isPapiAvailable() {
        // Uses double-checked locking: the fast path reads the volatile flag, and the lock lets
        // only one thread do the lookup. Any failure is cached as unavailable, so the lookup is
        // never retried.
        if (checked) return papiAvailable;

        synchronized (Placeholders.class) {
            if (checked) return papiAvailable;

            try {
                if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
                    papiAvailable = false;
                    checked = true;
                    return false;
                }

                Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                papiSetPlaceholders = papi.getMethod("setPlaceholders", Player.class, String.class);

                papiAvailable = true;
                checked = true;
                return true;
            } catch (Throwable ignored) {
                papiAvailable = false;
                checked = true;
                papiSetPlaceholders = null;
                return false;
            }
        }
    }

    private static String playerName(Player player) {
        return player != null ? safe(player.getName(), "") : "";
    }

    private static String playerUuid(Player player) {
        UUID id = player != null ? player.getUniqueId() : null;
        return id != null ? id.toString() : "";
    }

    private static String playerWorld(Player player) {
        return player != null && player.getWorld() != null ? safe(player.getWorld().getName(), "") : "";
    }

    /**
     * Trims the value and substitutes the default when it is null or blank.
     */
    private static String safe(String s, String def) {
        if (s == null) return def;
        String v = s.trim();
        return v.isEmpty() ? def : v;
    }
}
