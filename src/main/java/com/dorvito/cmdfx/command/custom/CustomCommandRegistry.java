/*
 * Registers the commands defined in custom_cmds.yml directly into the server's command map, which
 * it reaches by reflection once, at construction. reload first removes every label this registry
 * added before, then loads the file and registers each entry. Each entry becomes a reflectively
 * built PluginCommand whose executor is a CustomCommandExecutor. commandMap and knownCommands are
 * set only by hookCommandMap. registeredByName and registeredKeys record what this registry added,
 * so unregisterAll removes only those labels. If hooking fails, both hooked fields stay null and
 * register refuses every command.
 */
package com.dorvito.cmdfx.command.custom;

import com.dorvito.cmdfx.CmdFX;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;

public final class CustomCommandRegistry {

    private final CmdFX plugin;

    /**
     * Set only by hookCommandMap; it stays null when the server's field is not a SimpleCommandMap
     * or the lookup throws.
     */
    private SimpleCommandMap commandMap;
    /**
     * The command map's own backing map, reached by reflection, so removing a key here removes
     * that label from the server.
     */
    private Map<String, Command> knownCommands;

    /**
     * Keyed by the lowercase primary name; its size is what getRegisteredCount reports.
     */
    private final Map<String, PluginCommand> registeredByName = new HashMap<>();
    /**
     * Every lowercase label and its plugin-prefixed form that this registry added, so
     * unregisterAll can remove exactly those and leave other plugins' entries alone.
     */
    private final Set<String> registeredKeys = new HashSet<>();

    public CustomCommandRegistry(CmdFX plugin) {
        this.plugin = plugin;
        // Hooking happens only here; reload reuses whatever map was found at construction.
        hookCommandMap();
    }

    public void loadAndRegister() {
        reload();
    }

    public void reload() {
        // Unregistering first frees this registry's own labels, so the containsKey checks in
        // register do not skip commands just because the previous load added them.
        unregisterAll();

        List<CustomCommand> commands = loadFromFile();
        if (commands.isEmpty()) {
            plugin.getLogger().info("[CmdFX] Custom commands: none loaded.");
            return;
        }

        for (CustomCommand c : commands) {
            if (c == null) {
                continue;
            }
            register(c);
        }
    }

    public int getRegisteredCount() {
        return registeredByName.size();
    }

    /**
     * With no hooked map, only the internal tracking is cleared.
     */
    public void unregisterAll() {
        // Remove from Bukkit commandMap
        if (knownCommands != null && !registeredKeys.isEmpty()) {
            for (String key : registeredKeys) {
                knownCommands.remove(key);
            }
        }

        // Clean internal tracking
        registeredByName.clear();
        registeredKeys.clear();
    }

    private boolean register(CustomCommand custom) {
        if (custom == null) {
            return false;
        }
        if (commandMap == null || knownCommands == null) {
            return false;
        }

        // Names are trimmed and lowercased; for example " Spawn " becomes "spawn", and null or
        // blank names are rejected by the next check.
        String name = safeLower(custom.getName());
        if (name.isEmpty()) {
            return false;
        }

        // Skip if exists already in the server (including other plugins)
        if (knownCommands.containsKey(name)) {
            plugin.getLogger().warning("Skipped custom command '/" + name + "' (already exists).");
            return false;
        }

        try {
            PluginCommand cmd = createPluginCommand(name);
            if (cmd == null) {
                return false;
            }

            cmd.setExecutor(new CustomCommandExecutor(plugin, custom));

            // Aliases
            List<String> aliases = new ArrayList<>();
            Set<String> aliasSet = custom.getAliases();
            if (aliasSet != null && !aliasSet.isEmpty()) {
                for (String a : aliasSet) {
                    String al = safeLower(a);
                    // An alias is dropped when it is blank, equals the primary name, or is already
                    // known; for name "home" with aliases {"Home", "h"}, "home" is dropped and "h"
                    // is kept if free.
                    if (al.isEmpty() || al.equals(name) || knownCommands.containsKey(al)) {
                        continue;
                    }
                    aliases.add(al);
                }
            }
            if (!aliases.isEmpty()) {
                cmd.setAliases(aliases);
            }

            // Optional permission (can be blank)
            String perm = custom.getPermission();
            if (perm != null && !perm.trim().isEmpty()) {
                cmd.setPermission(perm.trim());
            }

            // Register with Bukkit
            commandMap.register(plugin.getDescription().getName(), cmd);

            // Tracking happens only after registration succeeds, so a failure leaves nothing
            // recorded for this command.
            registeredByName.put(name, cmd);
            trackKeys(name);

            for (String al : aliases) {
                trackKeys(al);
            }

            return true;
        } catch (Throwable t) {
            plugin.getLogger().severe("Failed to register custom command '/" + name + "': " + t.getMessage());
            return false;
        }
    }

    /**
     * Records both the bare label and the prefixed label; for plugin "CmdFX" and label "heal" it
     * adds "heal" and "cmdfx:heal".
     */
    private void trackKeys(String label) {
        if (label == null || label.isEmpty()) {
            return;
        }

        String key = label.toLowerCase();
        registeredKeys.add(key);

        // Also track plugin-prefixed key (pluginName:label)
        String fallback = plugin.getDescription().getName().toLowerCase() + ":" + key;
        registeredKeys.add(fallback);
    }

    private List<CustomCommand> loadFromFile() {
        File file = new File(plugin.getDataFolder(), "custom_cmds.yml");
        if (!file.exists()) {
            // With replace set to false, saveResource copies the bundled default only when the
            // file is missing and never overwrites edits.
            plugin.saveResource("custom_cmds.yml", false);
        }

        CustomCommandConfigLoader cfg = new CustomCommandConfigLoader(plugin, file);
        return cfg.load();
    }

    private void hookCommandMap() {
        try {
            Object server = Bukkit.getServer();
            // getDeclaredField searches only the runtime server class itself, not its
            // superclasses; a missing field throws and ends up in the catch below.
            Field commandMapField = server.getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);

            Object map = commandMapField.get(server);
            if (!(map instanceof SimpleCommandMap)) {
                plugin.getLogger().warning("Cannot hook 'cmdMap' (unsupported server).");
                return;
            }

            commandMap = (SimpleCommandMap) map;

            Field knownField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownField.setAccessible(true);

            Object known = knownField.get(commandMap);
            if (known instanceof Map) {
                // If the field holds no Map, commandMap is still set but knownCommands stays null,
                // and register refuses every command.
                knownCommands = (Map<String, Command>) known;
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to hook 'cmdMap': " + t.getMessage());
        }
    }

    private PluginCommand createPluginCommand(String name) throws Exception {
        // PluginCommand's constructor is not public in Bukkit, so it is opened by reflection.
        Constructor<PluginCommand> c = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        c.setAccessible(true);
        return c.newInstance(name, plugin);
    }

    /**
     * Maps null to "", so callers need only an isEmpty check.
     */
    private String safeLower(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().toLowerCase();
    }
}
