package com.dorvito.cmdfx.util;

import com.dorvito.cmdfx.CmdFX;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Centralized message management system for CmdFX.
 * 
 * <p>Provides a single point of message handling with:
 * <ul>
 *   <li>Config-based message retrieval with fallback defaults</li>
 *   <li>Automatic color code translation</li>
 *   <li>Placeholder substitution support</li>
 *   <li>Debug logging integration</li>
 * </ul>
 */
public class MessageManager {
    
    private final CmdFX plugin;
    private FileConfiguration config;
    private boolean debugMode;
    
    /**
     * Default messages used as fallback when config values are missing.
     */
    private static final Map<String, String> DEFAULT_MESSAGES = new HashMap<>();

    static {
        // Defaults are stored raw with '&' codes and a {prefix} token; substitution and colorizing
        // happen only on retrieval. The map is static, so every instance shares the same defaults.
        DEFAULT_MESSAGES.put("prefix", "&a[CmdFX]");
        DEFAULT_MESSAGES.put("no-permission", "{prefix} &cYou don't have permission.");
        DEFAULT_MESSAGES.put("reload-success", "{prefix} &aReloaded successfully in &f{ms}ms&a.");
        DEFAULT_MESSAGES.put("reload-failed", "{prefix} &cReload failed. Check console for errors.");
        DEFAULT_MESSAGES.put("unknown-subcommand", "{prefix} &cUnknown subcommand. Use &f/cmdfx help");
        DEFAULT_MESSAGES.put("usage", "{prefix} &7Usage: &f/cmdfx <reload|sounds|help>");
        DEFAULT_MESSAGES.put("cooldown", "{prefix} &cPlease wait &f{time} &cbefore using this again.");
        DEFAULT_MESSAGES.put("player-only", "{prefix} &cThis command can only be used in-game.");
        DEFAULT_MESSAGES.put("console-only", "{prefix} &cThis command can only be used from console.");
        DEFAULT_MESSAGES.put("invalid-usage", "{prefix} &cInvalid usage. Use: {usage}");
        DEFAULT_MESSAGES.put("sounds-header", "{prefix} &7Sounds page &f{page}&7.");
        DEFAULT_MESSAGES.put("sounds-showing", "{prefix} &7Showing up to 50 results.");
        DEFAULT_MESSAGES.put("sounds-search", "{prefix} &7Search: &f{query}");
        DEFAULT_MESSAGES.put("sounds-entry", "{prefix} &8- &f{sound}");
        DEFAULT_MESSAGES.put("sounds-none-found", "{prefix} &7No sounds found.");
        DEFAULT_MESSAGES.put("sounds-none-on-page", "{prefix} &7No sounds found on page &f{page}&7.");
        DEFAULT_MESSAGES.put("sounds-next-page", "{prefix} &7Use &f/cmdfx sounds {next} {query}&7for next page.");
        DEFAULT_MESSAGES.put("help-header", "{prefix} &7Available commands:");
        DEFAULT_MESSAGES.put("help-reload", "{prefix} &f/cmdfx reload &7- Reload configuration");
        DEFAULT_MESSAGES.put("help-sounds", "{prefix} &f/cmdfx sounds [search] &7- List available sounds");
        DEFAULT_MESSAGES.put("help-help", "{prefix} &f/cmdfx help &7- Show this help message");
        DEFAULT_MESSAGES.put("debug-enabled", "{prefix} &fDebug mode is &aENABLED&e.");
        DEFAULT_MESSAGES.put("debug-disabled", "{prefix} &fDebug mode is &cDISABLED&e.");
    }
    
    /**
     * Creates a new MessageManager instance.
     * 
     * @param plugin the plugin instance
     */
    public MessageManager(CmdFX plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        // A missing key reads as false. The value is cached, so edits to the config take effect
        // only after reload().
        this.debugMode = config.getBoolean("settings.debug-mode", false);
    }

    /**
     * Reloads config-backed values used by message formatting.
     * 
     * <p>This should be called whenever the plugin configuration is reloaded.
     * It updates the config reference and re-reads debug mode settings.
     */
    public void reload() {
        this.config = plugin.getConfig();
        this.debugMode = config.getBoolean("settings.debug-mode", false);
        if (debugMode) {
            plugin.getLogger().info("[Debug] MessageManager reloaded");
        }
    }

    /**
     * Retrieves a message from config with color codes translated.
     * Falls back to default message if key is missing.
     * 
     * @param key the message key (looked up under "messages.", e.g., "prefix")
     * @return the colorized message, or an error placeholder if key is invalid
     */
    public String getMessage(String key) {
        // An empty array means only {prefix} is substituted.
        return getMessage(key, new String[0]);
    }

    /**
     * Retrieves a message with placeholder substitution.
     * Each placeholder string is replaced literally with the value that follows it.
     * 
     * @param key the message key
     * @param replacements pairs of placeholders and values (e.g., "{ms}", "12")
     * @return the formatted and colorized message
     */
    public String getMessage(String key, String... replacements) {
        String message = getMessageFromConfig(key);
        
        // Always replace prefix placeholder
        String prefix = getMessageFromConfig("prefix");
        // The prefix is substituted before the caller's pairs. A value containing "{prefix}"
        // therefore stays literal, while a prefix containing e.g. "{ms}" would be filled by a
        // later pair.
        message = message.replace("{prefix}", prefix);
        
        // Apply custom replacements
        if (replacements != null && replacements.length >= 2) {
            // Pairs are read two at a time, and an odd trailing element is ignored: {"{ms}", "12",
            // "{x}"} replaces only {ms}. Each pair replaces every occurrence. A null placeholder
            // or value throws NullPointerException from String.replace.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                String placeholder = replacements[i];
                String value = replacements[i + 1];
                message = message.replace(placeholder, value);
            }
        }
        
        // Colorizing after substitution means '&' codes inside replacement values are translated
        // too.
        return TextUtils.colorize(message);
    }

    /**
     * Retrieves multiple messages at once.
     * 
     * @param keys the message keys
     * @return array of colorized messages
     */
    public String[] getMessages(String... keys) {
        if (keys == null || keys.length == 0) {
            return new String[0];
        }
        
        String[] messages = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each entry gets only the prefix substituted. A key with neither config value nor
            // default comes back as colorized error text, never null.
            messages[i] = getMessage(keys[i]);
        }
        return messages;
    }

    /**
     * Retrieves the prefix message.
     * Convenience method for getMessage("prefix").
     * 
     * @return the colorized prefix
     */
    public String getPrefix() {
        return getMessage("prefix");
    }

    /**
     * Checks if debug mode is enabled.
     * 
     * @return true if debug mode is active
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Sets debug mode state.
     * Useful for runtime debug toggling without reloading config.
     * 
     * @param enabled true to enable debug mode
     */
    public void setDebugMode(boolean enabled) {
        // This is not written to config; the next reload() overwrites it with settings.debug-mode.
        this.debugMode = enabled;
        if (debugMode) {
            plugin.getLogger().info("[Debug] Debug mode enabled via MessageManager");
        }
    }

    /**
     * Logs a debug message if debug mode is active.
     * 
     * @param message the message to log
     */
    public void debug(String message) {
        if (debugMode) {
            plugin.getLogger().info("[Debug] " + message);
        }
    }

    /**
     * Logs a formatted debug message if debug mode is active.
     * 
     * @param message the message format string
     * @param args the arguments for formatting
     */
    public void debug(String message, Object... args) {
        if (debugMode) {
            String formatted = message;
            // Indexed tokens: debug("Missing {0} in {1}", "a", "b") logs "Missing a in b". Tokens
            // are replaced in index order, so an argument whose text contains a later token such
            // as "{1}" is itself replaced. Null arguments print as "null".
            for (int i = 0; i < args.length; i++) {
                formatted = formatted.replace("{" + i + "}", String.valueOf(args[i]));
            }
            plugin.getLogger().info("[Debug] " + formatted);
        }
    }

    /**
     * Logs a debug warning message if debug mode is active.
     * For non-critical warnings like missing config keys.
     * 
     * @param message the warning message
     */
    public void debugWarn(String message) {
        if (debugMode) {
            plugin.getLogger().warning("[Debug] " + message);
        }
    }

    /**
     * Logs a debug warning with formatting.
     * 
     * @param message the message format string
     * @param args the arguments for formatting
     */
    public void debugWarn(String message, Object... args) {
        if (debugMode) {
            String formatted = message;
            // Same indexed {0}, {1} substitution as debug(String, Object...).
            for (int i = 0; i < args.length; i++) {
                formatted = formatted.replace("{" + i + "}", String.valueOf(args[i]));
            }
            plugin.getLogger().warning("[Debug] " + formatted);
        }
    }

    /**
     * Logs a debug error message with stack trace if debug mode is active.
     * For serious errors that need investigation.
     * 
     * @param message the error message
     * @param throwable the exception (optional, can be null)
     */
    public void debugError(String message, Throwable throwable) {
        if (debugMode) {
            // A null throwable logs without a stack trace.
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "[Debug] " + message, throwable);
            } else {
                plugin.getLogger().severe("[Debug] " + message);
            }
        }
    }

    /**
     * Logs a debug error with formatting and optional throwable.
     * 
     * @param message the message format string
     * @param throwable the exception (optional, can be null)
     * @param args the arguments for formatting
     */
    public void debugError(String message, Throwable throwable, Object... args) {
        if (debugMode) {
            String formatted = message;
            // Same indexed substitution as debug(String, Object...), done before choosing the log
            // call.
            for (int i = 0; i < args.length; i++) {
                formatted = formatted.replace("{" + i + "}", String.valueOf(args[i]));
            }
            
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "[Debug] " + formatted, throwable);
            } else {
                plugin.getLogger().severe("[Debug] " + formatted);
            }
        }
    }

    /**
     * Retrieves a message from config with automatic fallback to defaults.
     * 
     * <p>This method implements the fallback chain:
     * <ol>
     *   <li>Try to get message from config</li>
     *   <li>If missing, use default message</li>
     *   <li>If no default exists, return error placeholder</li>
     * </ol>
     * 
     * @param key the message key
     * @return the message (config, default, or error placeholder)
     */
    private String getMessageFromConfig(String key) {
        String configPath = "messages." + key;
        String message = config.getString(configPath);
        
        // An empty string counts as missing, so a message cannot be blanked through config; it
        // falls back to the default instead.
        if (message != null && !message.isEmpty()) {
            return message;
        }
        
        // Config value missing, try default
        if (debugMode) {
            debugWarn("Missing message key: {0}, using default", configPath);
        }
        
        // Checked after config, so a default, including a registered one, never overrides a config
        // value.
        String defaultMessage = DEFAULT_MESSAGES.get(key);
        if (defaultMessage != null) {
            return defaultMessage;
        }
        
        // No default available - return error placeholder
        if (debugMode) {
            debugError("No default message for key: {0}", null, key);
        }
        
        // Logged on every lookup regardless of debug mode, so an unknown key repeats this warning
        // each time it is used.
        plugin.getLogger().warning("Missing message and no default for: " + key);
        // The '&c' is translated by the caller's colorize call, so the placeholder shows in red.
        return "&c[Message Error: " + key + "]";
    }

    /**
     * Validates that all expected messages exist in config.
     * 
     * <p>Logs warnings for any missing keys but does not fail.
     * Missing keys will automatically use defaults.
     * 
     * @return true if all keys exist in config, false if any are missing
     */
    public boolean validateMessages() {
        boolean allPresent = true;
        int missingCount = 0;
        
        // Only keys that have a default are checked, and only those registered before this call.
        // contains() is true for an empty value, which getMessageFromConfig still treats as
        // missing, so an empty entry passes here yet uses the default.
        for (String key : DEFAULT_MESSAGES.keySet()) {
            String configPath = "messages." + key;
            if (!config.contains(configPath)) {
                missingCount++;
                allPresent = false;
                
                if (debugMode) {
                    debugWarn("Config missing message: {0} (will use default)", configPath);
                }
            }
        }
        
        if (missingCount > 0) {
            plugin.getLogger().info("Config is missing " + missingCount + " message(s). Using defaults.");
        } else if (debugMode) {
            debug("All message keys present in config");
        }
        
        return allPresent;
    }

    /**
     * Gets all default message keys and values.
     * Useful for documentation or config generation.
     * 
     * @return map of default messages
     */
    public Map<String, String> getDefaultMessages() {
        // A copy, so callers cannot alter the shared defaults through the returned map.
        return new HashMap<>(DEFAULT_MESSAGES);
    }

    /**
     * Adds or updates a default message.
     * This does not modify the actual config file.
     * Useful for dynamic message registration.
     * 
     * @param key the message key
     * @param defaultValue the default value to use
     */
    public static void registerDefaultMessage(String key, String defaultValue) {
        // A null key or value is ignored without notice. Replacing an existing key such as
        // "prefix" changes every message that falls back to it.
        if (key != null && defaultValue != null) {
            DEFAULT_MESSAGES.put(key, defaultValue);
        }
    }
}
