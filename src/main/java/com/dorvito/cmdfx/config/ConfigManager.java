/*
 * Reads the plugin's config into lookup structures that decide whether an intercepted command is
 * handled and which effect rule applies to it. reload rebuilds all of them: settings flags, ignore
 * lists, plugin aliases, the global default rule, and per-plugin whitelists, blacklists, default
 * rules and command rules. The command rules are expanded by CommandExpander using the private
 * loadRule. findRule chains the filters: the ignore list and shouldProcessCommand gate the
 * command, then match picks a command rule, then the plugin default, then the global default.
 * Plugin names pass through normalizePluginName both when sections are stored and when they are
 * looked up, so both sides land on the same key. Message texts are read from the live config on
 * each msg call.
 */
package com.dorvito.cmdfx.config;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.listener.CommandListener;
import com.dorvito.cmdfx.rule.ArgumentConditions;
import com.dorvito.cmdfx.rule.Rule;
import com.dorvito.cmdfx.rule.RuleActions;
import com.dorvito.cmdfx.rule.RuleConditions;
import com.dorvito.cmdfx.rule.RuleRun;
import com.dorvito.cmdfx.util.CommandExpander;
import com.dorvito.cmdfx.util.DebugLogger;
import com.dorvito.cmdfx.util.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public final class ConfigManager {

    private final CmdFX plugin;

    private boolean debug;
    private boolean checkNamespacedFirst;

    /**
     * Lowercase command labels; reload guarantees it is non-null.
     */
    private Set<String> ignoredCommands;
    /**
     * Trimmed plugin names, compared with their case kept.
     */
    private Set<String> ignoredPlugins;

    /**
     * Keyed by normalized plugin name; values are lowercase full commands or base labels.
     */
    private Map<String, Set<String>> whitelistCommandsByPlugin;
    private Map<String, Set<String>> blacklistCommandsByPlugin;

    /**
     * Lowercase alias to canonical plugin name, with the canonical name's case kept.
     */
    private Map<String, String> pluginAliases;

    /**
     * Null only when global.default is absent, since loadRule builds a Rule for any present
     * section.
     */
    private Rule globalDefault;

    private Map<String, Rule> pluginDefaults;
    /**
     * Normalized plugin name to the command map produced by CommandExpander; lookups go through
     * CommandExpander.getRuleForCommand.
     */
    private Map<String, Map<String, Rule>> pluginCommandRules;

    public ConfigManager(CmdFX plugin) {
        this.plugin = plugin;
        // Loading in the constructor means every lookup method works as soon as the object exists.
        reload();
    }

    public void reload() {
        // With no plugin, nothing is read and every field keeps its Java default.
        if (plugin == null) {
            return;
        }

        // saveDefaultConfig writes the bundled config only when no file exists, so existing edits
        // are kept.
        plugin.saveDefaultConfig();

        debug = plugin.getConfig().getBoolean("settings.debug", false);
        checkNamespacedFirst = plugin.getConfig().getBoolean("settings.check-namespaced-first", true);

        // readLowerSet returns null for an empty or blank list, so the next lines swap in an empty
        // set to keep isIgnored free of null checks.
        ignoredCommands = readLowerSet(plugin.getConfig().getStringList("settings.ignore-commands"));
        if (ignoredCommands == null) {
            ignoredCommands = Collections.emptySet();
        }

        // Plugin names keep their case here, unlike the command labels above.
        ignoredPlugins = readSet(plugin.getConfig().getStringList("settings.ignored-plugins"));
        if (ignoredPlugins == null) {
            ignoredPlugins = Collections.emptySet();
        }

        pluginAliases = loadAliases();

        globalDefault = loadRule(plugin.getConfig().getConfigurationSection("global.default"));

        // Building into local maps and assigning the fields at the end means entries from an
        // earlier reload never carry over.
        Map<String, Rule> defaults = new HashMap<>();
        Map<String, Map<String, Rule>> commands = new HashMap<>();
        Map<String, Set<String>> wlByPlugin = new HashMap<>();
        Map<String, Set<String>> blByPlugin = new HashMap<>();

        ConfigurationSection pluginsSec = plugin.getConfig().getConfigurationSection("plugins");
        if (pluginsSec != null) {
            for (String pluginKeyRaw : pluginsSec.getKeys(false)) {
                if (pluginKeyRaw == null) {
                    continue;
                }

                ConfigurationSection pSec = pluginsSec.getConfigurationSection(pluginKeyRaw);
                if (pSec == null) {
                    continue;
                }

                // A section with enabled: false contributes nothing for that plugin, not even its
                // whitelist or blacklist.
                if (!pSec.getBoolean("enabled", true)) {
                    continue;
                }

                // Normalizing the section key means a section named "myp", with the alias "myp:
                // MyPlugin", is stored under "MyPlugin", the same key lookups produce.
                String pluginKey = normalizePluginName(pluginKeyRaw);
                if (pluginKey == null) {
                    continue;
                }

                Set<String> pluginWhitelist = readLowerSet(pSec.getStringList("whitelist-commands"));
                Set<String> pluginBlacklist = readLowerSet(pSec.getStringList("blacklist-commands"));

                // A null list means none is configured, so shouldProcessCommand falls through to
                // the next check for this plugin.
                if (pluginWhitelist != null) {
                    wlByPlugin.put(pluginKey, pluginWhitelist);
                }
                if (pluginBlacklist != null) {
                    blByPlugin.put(pluginKey, pluginBlacklist);
                }

                Rule def = loadRule(pSec.getConfigurationSection("default"));
                if (def != null) {
                    defaults.put(pluginKey, def);
                }

                // Expand the plugin's configured commands into per-command rules
                DebugLogger.section("Expanding commands for plugin: " + pluginKey);
                // The anonymous RuleLoader lets CommandExpander build each command's rule with
                // this class's private loadRule.
                Map<String, Rule> expandedCommands = CommandExpander.expandCommands(pSec, new CommandExpander.RuleLoader() {
                    @Override
                    public Rule loadRule(ConfigurationSection section) {
                        return ConfigManager.this.loadRule(section);
                    }
                });

                if (!expandedCommands.isEmpty()) {
                    commands.put(pluginKey, expandedCommands);
                    DebugLogger.info("Plugin '{0}': Loaded {1} command rules", pluginKey, expandedCommands.size());
                }
            }
        }

        // Empty maps are replaced by the immutable shared empty map; getters only read them.
        whitelistCommandsByPlugin = wlByPlugin.isEmpty() ? Collections.emptyMap() : wlByPlugin;
        blacklistCommandsByPlugin = blByPlugin.isEmpty() ? Collections.emptyMap() : blByPlugin;

        pluginDefaults = defaults.isEmpty() ? Collections.emptyMap() : defaults;
        pluginCommandRules = commands.isEmpty() ? Collections.emptyMap() : commands;
    }

    /**
     * Keys are trimmed and lowercased, while values are only trimmed; " MyP " mapped to " MyPlugin
     * " becomes "myp" → "MyPlugin", and entries with a null or blank side are skipped.
     */
    private Map<String, String> loadAliases() {
        ConfigurationSection aliasSec = plugin.getConfig().getConfigurationSection("plugin-aliases");
        if (aliasSec == null) {
            return Collections.emptyMap();
        }

        Map<String, String> aliases = new HashMap<>();
        for (String key : aliasSec.getKeys(false)) {
            if (key == null) {
                continue;
            }

            String val = aliasSec.getString(key);
            if (val == null) {
                continue;
            }

            String k = key.trim().toLowerCase();
            String v = val.trim();
            if (k.isEmpty() || v.isEmpty()) {
                continue;
            }

            aliases.put(k, v);
        }

        return aliases.isEmpty() ? Collections.emptyMap() : aliases;
    }

    /**
     * Returns null, not an empty set, when nothing usable remains, and callers treat null as "not
     * configured"; for example ["  Spawn", "", null] gives {"spawn"}.
     */
    private Set<String> readLowerSet(List<String> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        Set<String> set = new HashSet<>();
        for (String s : list) {
            if (s == null) {
                continue;
            }
            String v = s.trim().toLowerCase();
            if (!v.isEmpty()) {
                set.add(v);
            }
        }

        return set.isEmpty() ? null : set;
    }

    /**
     * Same as readLowerSet but keeps case, for names matched case-sensitively.
     */
    private Set<String> readSet(List<String> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        Set<String> set = new HashSet<>();
        for (String s : list) {
            if (s == null) {
                continue;
            }
            String v = s.trim();
            if (!v.isEmpty()) {
                set.add(v);
            }
        }

        return set.isEmpty() ? null : set;
    }

    public boolean isCheckNamespacedFirst() {
        return checkNamespacedFirst;
    }

    public boolean isIgnored(String command) {
        if (command == null) {
            return false;
        }
        return ignoredCommands.contains(command.trim().toLowerCase());
    }

    /**
     * The match is exact after trimming, so "myplugin" does not match a configured "MyPlugin".
     */
    public boolean isPluginIgnored(String pluginName) {
        if (pluginName == null) {
            return false;
        }
        return ignoredPlugins.contains(pluginName.trim());
    }

    /**
     * Order: the base label is checked against the ignore list; an unknown plugin passes; a
     * whitelist admits only a listed full command or base label; otherwise a blacklist rejects
     * those; anything else passes. With whitelist {"home"}, "/home set" has base label "home" and
     * passes, while "/spawn" fails.
     */
    public boolean shouldProcessCommand(String pluginName, String fullCommandRaw) {
        if (fullCommandRaw == null) {
            return false;
        }

        // The full form is compared as typed after trimming and lowercasing, including any leading
        // slash.
        String full = fullCommandRaw.trim().toLowerCase();
        if (full.isEmpty()) {
            return false;
        }

        String baseLabel = extractBaseLabel(full);
        if (baseLabel.isEmpty()) {
            return false;
        }

        if (isIgnored(baseLabel)) {
            return false;
        }

        String pluginKey = normalizePluginName(pluginName);
        if (pluginKey == null) {
            return true;
        }

        // When a plugin has a whitelist, its blacklist is never consulted.
        Set<String> wl = whitelistCommandsByPlugin.get(pluginKey);
        if (wl != null && !wl.isEmpty()) {
            if (wl.contains(full)) {
                return true;
            }
            return wl.contains(baseLabel);
        }

        Set<String> bl = blacklistCommandsByPlugin.get(pluginKey);
        if (bl != null && !bl.isEmpty()) {
            if (bl.contains(full)) {
                return false;
            }
            if (bl.contains(baseLabel)) {
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Strips one leading slash, takes the first word, and keeps the part after the first colon.
     * "/ns:home set" gives "home", while "home:" stays "home:" because nothing follows the colon.
     */
    private String extractBaseLabel(String full) {
        if (full == null) {
            return "";
        }

        String s = full.trim().toLowerCase();
        if (s.isEmpty()) {
            return "";
        }

        if (s.charAt(0) == '/') {
            s = s.substring(1).trim();
            if (s.isEmpty()) {
                return "";
            }
        }

        int space = s.indexOf(' ');
        String label = space == -1 ? s : s.substring(0, space).trim();
        if (label.isEmpty()) {
            return "";
        }

        int colon = label.indexOf(':');
        if (colon != -1 && colon + 1 < label.length()) {
            String possible = label.substring(colon + 1).trim();
            if (!possible.isEmpty()) {
                label = possible;
            }
        }

        return label;
    }

    /**
     * The alias lookup ignores case, but an unaliased name keeps its original case, so "myplugin"
     * and "MyPlugin" are different keys.
     */
    public String normalizePluginName(String input) {
        if (input == null) {
            return null;
        }

        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        String lower = trimmed.toLowerCase();
        String mapped = pluginAliases.get(lower);
        return mapped != null ? mapped : trimmed;
    }

    /**
     * The returned RuleMatch is tagged with the level that supplied it; a null or blank plugin
     * name skips the first two levels and goes straight to the global default.
     */
    public CommandListener.RuleMatch match(String pluginName, String commandLabel) {
        if (commandLabel == null) {
            return null;
        }

        String cmd = commandLabel.trim().toLowerCase();
        if (cmd.isEmpty()) {
            return null;
        }

        String pluginKey = normalizePluginName(pluginName);

        if (pluginKey != null) {
            Map<String, Rule> cmdMap = pluginCommandRules.get(pluginKey);
            if (cmdMap != null) {
                // Use CommandExpander to find rule for this command
                Rule r = CommandExpander.getRuleForCommand(cmd, cmdMap);
                if (r != null) {
                    DebugLogger.debug("Found rule for command '{0}' in plugin '{1}'", cmd, pluginKey);
                    return new CommandListener.RuleMatch(r, "COMMAND_OVERRIDE");
                }
            }

            Rule def = pluginDefaults.get(pluginKey);
            if (def != null) {
                DebugLogger.debug("Using default rule for command '{0}' in plugin '{1}'", cmd, pluginKey);
                return new CommandListener.RuleMatch(def, "PLUGIN_DEFAULT");
            }
        }

        if (globalDefault != null) {
            DebugLogger.debug("Using global default rule for command '{0}'", cmd);
            return new CommandListener.RuleMatch(globalDefault, "GLOBAL_DEFAULT");
        }

        return null;
    }

    /**
     * The bare label is checked against the ignore list here, and shouldProcessCommand checks the
     * base label taken from the full command. A null full command makes shouldProcessCommand
     * return false, so no rule is returned.
     */
    public Rule findRule(String pluginName, String commandLabel, String fullCommandRaw) {
        if (commandLabel == null) {
            return null;
        }

        String label = commandLabel.trim().toLowerCase();
        if (label.isEmpty()) {
            return null;
        }

        if (isIgnored(label)) {
            return null;
        }

        if (!shouldProcessCommand(pluginName, fullCommandRaw)) {
            return null;
        }

        CommandListener.RuleMatch match = match(pluginName, label);
        if (match == null) {
            return null;
        }

        return match.rule;
    }

    /**
     * Counts plugins that have a default rule, not individual command rules.
     */
    public int getPluginRuleCount() {
        return pluginDefaults.size();
    }

    /**
     * Sums the expanded command entries over all plugins.
     */
    public int getCommandRuleCount() {
        if (pluginCommandRules.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (Map<String, Rule> map : pluginCommandRules.values()) {
            if (map == null) {
                continue;
            }
            total += map.size();
        }

        return total;
    }

    public String prefix() {
        String raw = plugin.getConfig().getString("messages.prefix", "&8[&bCmdFX&8]");
        // The fallback covers both a missing key and a null result.
        return raw == null ? "&8[&bCmdFX&8]" : raw;
    }

    /**
     * {prefix} is replaced with the raw prefix before colorizing, so color codes in the prefix are
     * translated too; a missing key produces visible "Missing message" text instead of null.
     */
    public String msg(String key) {
        String rawPrefix = prefix();
        String raw = plugin.getConfig().getString("messages." + key, "&cMissing message: messages." + key);

        if (raw == null) {
            raw = "";
        }

        raw = raw.replace("{prefix}", rawPrefix);
        return TextUtils.colorize(raw);
    }

    /**
     * loadConditions never returns null, so any present section yields a Rule even without
     * actions; null comes back only for a missing section.
     */
    private Rule loadRule(ConfigurationSection sec) {
        if (sec == null) {
            return null;
        }

        RuleActions ruleActions = loadActions(sec.getConfigurationSection("actions"));
        RuleConditions ruleConditions = loadConditions(sec.getConfigurationSection("conditions"));
        if (ruleActions == null && ruleConditions == null) {
            return null;
        }

        return new Rule(ruleActions, ruleConditions);
    }

    /**
     * Each effect sub-section is optional: a missing one leaves that effect disabled with default
     * values, and every delay is clamped to zero or more.
     */
    private RuleActions loadActions(ConfigurationSection sec) {
        if (sec == null) {
            return null;
        }

        ConfigurationSection soundSec = sec.getConfigurationSection("sound");
        boolean soundEnabled = soundSec != null && soundSec.getBoolean("enabled", false);
        String soundName = soundSec != null ? soundSec.getString("sound", "") : "";
        float volume = (float) (soundSec != null ? soundSec.getDouble("volume", 1.0) : 1.0);
        float pitch = (float) (soundSec != null ? soundSec.getDouble("pitch", 1.0) : 1.0);
        long soundDelay = soundSec != null ? Math.max(0L, soundSec.getLong("delay-ticks", 0L)) : 0L;

        ConfigurationSection msgSec = sec.getConfigurationSection("message");
        boolean msgEnabled = msgSec != null && msgSec.getBoolean("enabled", false);
        String msgText = msgSec != null ? msgSec.getString("text", "") : "";
        long msgDelay = msgSec != null ? Math.max(0L, msgSec.getLong("delay-ticks", 0L)) : 0L;

        ConfigurationSection abSec = sec.getConfigurationSection("actionbar");
        boolean abEnabled = abSec != null && abSec.getBoolean("enabled", false);
        String abText = abSec != null ? abSec.getString("text", "") : "";
        long abDelay = abSec != null ? Math.max(0L, abSec.getLong("delay-ticks", 0L)) : 0L;

        ConfigurationSection titleSec = sec.getConfigurationSection("title");
        boolean titleEnabled = titleSec != null && titleSec.getBoolean("enabled", false);
        String title = titleSec != null ? titleSec.getString("title", "") : "";
        String subtitle = titleSec != null ? titleSec.getString("subtitle", "") : "";
        // Title timings default to 10, 30 and 10 when the section or key is missing.
        int fadeIn = titleSec != null ? titleSec.getInt("fadeIn", 10) : 10;
        int stay = titleSec != null ? titleSec.getInt("stay", 30) : 30;
        int fadeOut = titleSec != null ? titleSec.getInt("fadeOut", 10) : 10;
        long titleDelay = titleSec != null ? Math.max(0L, titleSec.getLong("delay-ticks", 0L)) : 0L;

        // Commands to run (console and player)
        ConfigurationSection runSec = sec.getConfigurationSection("run");
        // Missing keys give empty lists, so the size calls below are on real lists.
        List<String> consoleCmds = runSec != null ? runSec.getStringList("console-commands") : Collections.emptyList();
        List<String> playerCmds = runSec != null ? runSec.getStringList("player-commands") : Collections.emptyList();
        long runDelay = runSec != null ? Math.max(0L, runSec.getLong("delay-ticks", 0L)) : 0L;

        DebugLogger.debug("loadActions - run section present: {0}", runSec != null);
        DebugLogger.debug("loadActions - console commands: {0}", consoleCmds.size());
        DebugLogger.debug("loadActions - player commands: {0}", playerCmds.size());

        // The run delay goes to RuleActions separately from the RuleRun that holds the two command
        // lists.
        RuleRun run = new RuleRun(consoleCmds, playerCmds);

        return new RuleActions(
            soundEnabled, soundName, volume, pitch, soundDelay,
            msgEnabled, msgText, msgDelay,
            abEnabled, abText, abDelay,
            titleEnabled, title, subtitle, fadeIn, stay, fadeOut, titleDelay,
            run, runDelay
        );
    }

    /**
     * Never returns null; a missing section gives no permission, zero cooldown, no world lists and
     * ArgumentConditions.none().
     */
    private RuleConditions loadConditions(ConfigurationSection sec) {
        if (sec == null) {
            return new RuleConditions("", 0L, Collections.emptySet(), Collections.emptySet(), ArgumentConditions.none());
        }

        String permission = sec.getString("permission", "");
        long cooldownMs = sec.getLong("cooldown-ms", 0L);

        ConfigurationSection worlds = sec.getConfigurationSection("worlds");
        Set<String> whitelist = Collections.emptySet();
        Set<String> blacklist = Collections.emptySet();

        if (worlds != null) {
            List<String> wl = worlds.getStringList("whitelist");
            List<String> bl = worlds.getStringList("blacklist");

            // World names are trimmed but keep their case; a list with only blank names leaves an
            // empty set.
            if (wl != null && !wl.isEmpty()) {
                Set<String> set = new HashSet<>();
                for (String w : wl) {
                    if (w == null) {
                        continue;
                    }
                    String v = w.trim();
                    if (!v.isEmpty()) {
                        set.add(v);
                    }
                }
                whitelist = set;
            }

            if (bl != null && !bl.isEmpty()) {
                Set<String> set = new HashSet<>();
                for (String w : bl) {
                    if (w == null) {
                        continue;
                    }
                    String v = w.trim();
                    if (!v.isEmpty()) {
                        set.add(v);
                    }
                }
                blacklist = set;
            }
        }

        // -1 marks an unset bound and is passed unchanged to ArgumentConditions.
        int minArgs = sec.getInt("min-args", -1);
        int maxArgs = sec.getInt("max-args", -1);
        int exactArgs = sec.getInt("exact-args", -1);

        ArgumentConditions argConditions = new ArgumentConditions(minArgs, maxArgs, exactArgs);

        DebugLogger.debug("loadConditions - min-args: {0}, max-args: {1}, exact-args: {2}",
                minArgs, maxArgs, exactArgs);

        return new RuleConditions(permission, cooldownMs, whitelist, blacklist, argConditions);
    }
}
