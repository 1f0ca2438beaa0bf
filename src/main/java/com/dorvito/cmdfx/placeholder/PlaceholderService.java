package com.dorvito.cmdfx.placeholder;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Placeholder replacement utility for command messages.
 * 
 * Supports:
 * - Core placeholders: {player}, {uuid}, {world}, {command}, {full_command}, {plugin}
 * - PlaceholderAPI (optional): All %papi_placeholders%
 * 
 * Design:
 * - Fast character checks before replacing
 * - Cached PlaceholderAPI detection
 */
public final class PlaceholderService {
    /**
     * Static utility; not instantiable.
     */
    private PlaceholderService() {}

    private static volatile boolean checked = false;
    private static volatile boolean papiAvailable = false;
    /**
     * Not volatile. It is written before the volatile checked flag is set, so a reader that sees
     * checked as true also sees this value.
     */
    private static Method papiSetPlaceholders;

    /**
     * Applies all placeholder replacements to the given text.
     * Skips core replacement if no braces are present.
     *
     * @param player the player context
     * @param text the text with placeholders
     * @param pluginName the plugin name for {plugin} placeholder
     * @param commandLabel the command label for {command} placeholder
     * @param fullCommand the full command for {full_command} placeholder
     * @return the text with all placeholders replaced
     */
    public static String apply(Player player, String text, String pluginName, String commandLabel, String fullCommand) {
        // Null or empty input yields "", never null.
        if (text == null || text.isEmpty()) return "";
        
        String out = text;
        
        // Apply core context placeholders first (fast path)
        if (out.indexOf('{') != -1) {
            // This pass fills player, uuid, world and plugin. {command} and {full_command} wait
            // until after PlaceholderAPI.
            out = replaceCmdFxBraces(out, player, pluginName);
        }
        
        // Apply PlaceholderAPI placeholders (if available and needed)
        out = applyPapi(player, out);

        // Insert the typed command text last so it is not expanded by PlaceholderAPI
        if (out.indexOf('{') != -1) {
            out = replaceCommandBraces(out, commandLabel, fullCommand);
        }
        return out;
    }

    /**
     * Replaces CmdFX curly brace context placeholders ({player}, {uuid}, {world}, {plugin}).
     */
    private static String replaceCmdFxBraces(String text, Player player, String pluginName) {
        String pName = playerName(player);
        String uuid = playerUuid(player);
        String world = playerWorld(player);
        // A null or blank owner plugin shows as "GLOBAL".
        String plugin = safe(pluginName, "GLOBAL");

        return text
                .replace("{player}", pName)
                .replace("{uuid}", uuid)
                .replace("{world}", world)
                .replace("{plugin}", plugin);
    }

    /**
     * Replaces the {command} and {full_command} placeholders.
     */
    private static String replaceCommandBraces(String text, String commandLabel, String fullCommand) {
        String cmd = safe(commandLabel, "");
        String full = safe(fullCommand, "");

        return text
                .replace("{command}", cmd)
                .replace("{full_command}", full);
    }

    /**
     * Applies PlaceholderAPI placeholders if available.
     * Skips if no % signs or PAPI not available.
     */
    private static String applyPapi(Player player, String text) {
        if (player == null) return text;
        if (text == null || text.isEmpty()) return text;
        
        // Fast path: no % means no PAPI placeholders
        if (text.indexOf('%') == -1) return text;
        
        // Check availability (cached)
        if (!isPapiAvailable()) return text;
        
        try {
            // The method is static, so the receiver is null. Arguments follow the looked-up
            // (Player, String) signature.
            Object result = papiSetPlaceholders.invoke(null, player, text);
            // Any non-String result leaves the text unchanged.
            return result instanceof String ? (String) result : text;
        } catch (Throwable ignored) {
            // Silently fail - PAPI errors shouldn't break plugin
            return text;
        }
    }

    /**
     * Checks if PlaceholderAPI is available.
     * Cached for performance.
     */
    private static boolean isPapiAvailable() {
        // The outcome is decided once and never rechecked, so PlaceholderAPI enabled after the
        // first check is not picked up.
        if (checked) return papiAvailable;
        
        synchronized (PlaceholderService.class) {
            if (checked) return papiAvailable; // Double-check
            
            try {
                // Checking the plugin registry first avoids loading the class when PlaceholderAPI
                // is absent.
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

    // Helper methods
    private static String playerName(Player player) {
        return player != null ? safe(player.getName(), "") : "";
    }

    private static String playerUuid(Player player) {
        UUID id = (player != null) ? player.getUniqueId() : null;
        return id != null ? id.toString() : "";
    }

    private static String playerWorld(Player player) {
        return (player != null && player.getWorld() != null) 
                ? safe(player.getWorld().getName(), "") 
                : "";
    }

    /**
     * Also trims: " Steve " becomes "Steve", and a blank value becomes the default.
     */
    private static String safe(String s, String def) {
        if (s == null) return def;
        String v = s.trim();
        return v.isEmpty() ? def : v;
    }
}
