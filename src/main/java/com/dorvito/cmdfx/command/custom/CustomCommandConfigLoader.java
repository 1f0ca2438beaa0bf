/*
 * Reads the commands section of a YAML file into CustomCommand objects, one per child section in
 * the order the keys come back. A missing plugin, file or commands section gives an empty list. An
 * entry is skipped when it is not a section, is disabled, has register-command set to false, or
 * ends up with a blank name. Message and run actions are built only when their sections exist
 * under actions, and both default to disabled.
 */
package com.dorvito.cmdfx.command.custom;

import com.dorvito.cmdfx.CmdFX;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * CustomCommandConfigLoader - Loads custom commands from a YAML file
 */
public final class CustomCommandConfigLoader {

    private final CmdFX plugin;
    private final File file;

    public CustomCommandConfigLoader(CmdFX plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    public List<CustomCommand> load() {
        if (plugin == null || file == null) return Collections.emptyList();
        if (!file.exists()) return Collections.emptyList();

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection cmdsSec = cfg.getConfigurationSection("commands");
        if (cmdsSec == null) return Collections.emptyList();

        List<CustomCommand> out = new ArrayList<CustomCommand>();

        // Only direct children are read; each key is also the fallback command name.
        for (String key : cmdsSec.getKeys(false)) {
            if (key == null) continue;

            ConfigurationSection sec = cmdsSec.getConfigurationSection(key);
            // A scalar entry such as "foo: true" has no section and is ignored.
            if (sec == null) continue;

            boolean enabled = sec.getBoolean("enabled", true);
            if (!enabled) continue;

            // register-command false drops the entry entirely, so the command is neither returned
            // nor registered.
            boolean registerCommand = sec.getBoolean("register-command", true);
            if (!registerCommand) continue;

            // Without a name key the section key is used, lowercased: key "Spawn" yields "spawn".
            String name = sec.getString("name", key);
            name = safeLower(name);
            if (name.isEmpty()) continue;

            Set<String> aliases = new HashSet<String>();
            List<String> aliasList = sec.getStringList("aliases");
            if (aliasList != null && !aliasList.isEmpty()) {
                for (String a : aliasList) {
                    String al = safeLower(a);
                    if (al.isEmpty()) continue;
                    // Aliases are lowercased and blanks or copies of the name are dropped, and the
                    // set removes repeats: name spawn with ["Hub","hub","spawn"] yields {hub}.
                    if (al.equals(name)) continue;
                    aliases.add(al);
                }
            }

            String permission = safe(sec.getString("permission", ""));
            // The default texts keep the {prefix} token, which the executor replaces at run time.
            String noPermMsg = safe(sec.getString("no-permission-message", "{prefix} &cYou don't have permission."));

            boolean playerOnly = sec.getBoolean("player-only", false);
            String consoleMsg = safe(sec.getString("console-message", "{prefix} &cThis command can only be used in-game."));

            long cooldownMs = sec.getLong("cooldown-ms", 0L);
            cooldownMs = Math.max(0L, cooldownMs);

            String cooldownMsg = safe(sec.getString("cooldown-message", "{prefix} &cPlease wait before using this again."));

            String usage = safe(sec.getString("usage", ""));
            // Dotted paths read the nested args section, for example "args: {min: 1}".
            int minArgs = sec.getInt("args.min", 0);
            minArgs = Math.max(0, minArgs);
            boolean joinArgs = sec.getBoolean("args.join-to-one", true);

            ConfigurationSection actionsSec = sec.getConfigurationSection("actions");
            CustomMessageAction messages = null;
            CustomCommandRun run = null;

            if (actionsSec != null) {
                ConfigurationSection msgSec = actionsSec.getConfigurationSection("messages");
                if (msgSec != null) {
                    // Actions are off unless the section sets enabled: true, even when lines or
                    // commands are listed.
                    boolean msgEnabled = msgSec.getBoolean("enabled", false);
                    long msgDelay = Math.max(0L, msgSec.getLong("delay-ticks", 0L));
                    List<String> lines = msgSec.getStringList("lines");
                    if (lines == null) lines = Collections.emptyList();
                    messages = new CustomMessageAction(msgEnabled, msgDelay, lines);
                }

                ConfigurationSection runSec = actionsSec.getConfigurationSection("run");
                if (runSec != null) {
                    boolean runEnabled = runSec.getBoolean("enabled", false);
                    long runDelay = Math.max(0L, runSec.getLong("delay-ticks", 0L));
                    List<String> consoleCmds = runSec.getStringList("console-commands");
                    if (consoleCmds == null) consoleCmds = Collections.emptyList();
                    List<String> playerCmds = runSec.getStringList("player-commands");
                    if (playerCmds == null) playerCmds = Collections.emptyList();
                    // Both command lists are kept; the executor decides at run time which of them
                    // apply to the sender.
                    run = new CustomCommandRun(runEnabled, runDelay, consoleCmds, playerCmds);
                }
            }

            CustomCommand cmd = new CustomCommand(
                    name,
                    aliases,
                    permission,
                    noPermMsg,
                    playerOnly,
                    consoleMsg,
                    cooldownMs,
                    cooldownMsg,
                    usage,
                    minArgs,
                    joinArgs,
                    messages,
                    run
            );

            out.add(cmd);
        }

        return out;
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    private String safeLower(String s) {
        if (s == null) return "";
        return s.trim().toLowerCase();
    }
}
