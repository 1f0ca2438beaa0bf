package com.dorvito.cmdfx.resolver;

import com.dorvito.cmdfx.CmdFX;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;

/**
 * Fast command ownership resolver.
 * - Primary: reflect Bukkit CommandMap knownCommands
 * - Special case: if checking namespaced commands first is enabled and input contains ':' then owner is the namespace (bukkit:plugin)
 */
public final class CommandOwnerResolver {

    private final CmdFX plugin;
    /**
     * Holds the map object read from the server by reflection, not a copy, so later additions to
     * it are visible without refresh.
     */
    private volatile Map<String, Command> knownCommands;

    // Reflection handles
    private Field commandMapField;       // CraftServer.commandMap
    private Field knownCommandsField;    // SimpleCommandMap.knownCommands

    public CommandOwnerResolver(CmdFX plugin) {
        this.plugin = plugin;
        setupReflection();
        refresh();
    }

    /** Reloads the known command map. */
    public void refresh() {
        this.knownCommands = loadKnownCommands();
    }

    public boolean exists(String label) {
        String clean = cleanLabel(label);
        if (clean == null) return false;
        Map<String, Command> map = knownCommands;
        return map != null && map.containsKey(clean);
    }

    /**
     * Resolve owner of a command (first-word label).
     * Never iterates all plugins/players.
     */
    public ResolvedOwner resolve(String label) {
        String clean = cleanLabel(label);
        if (clean == null) return new ResolvedOwner(null);

        // Special Case: always-first check if enabled and input contains ':'
        // If player typed bukkit:gamemode -> owner bukkit
        if (plugin.config().isCheckNamespacedFirst() && label != null) {
            String namespaced = tryNamespacedOwner(label);
            if (namespaced != null) {
                return new ResolvedOwner(plugin.config().normalizePluginName(namespaced));
            }
        }

        Command cmd = getCommand(clean);
        // Only plugin-registered commands carry an owner. Other commands and unknown labels give a
        // null name.
        if (cmd instanceof PluginCommand pc) {
            String owner = pc.getPlugin().getName();
            return new ResolvedOwner(plugin.config().normalizePluginName(owner));
        }

        return new ResolvedOwner(null);
    }

    private Command getCommand(String cleanLabelLower) {
        Map<String, Command> map = knownCommands;
        if (map == null) {
            refresh();
            map = knownCommands;
            if (map == null) return null;
        }

        Command cmd = map.get(cleanLabelLower);
        if (cmd != null) return cmd;

        // light retry: after plugin loads, knownCommands might change
        refresh();
        map = knownCommands;
        return (map != null) ? map.get(cleanLabelLower) : null;
    }

    /**
     * If input is "bukkit:gamemode", return "bukkit"
     * If input has no ':' return null.
     */
    private String tryNamespacedOwner(String label) {
        if (label == null) return null;
        int idx = label.indexOf(':');
        // Rejects a leading colon such as ":help" as well as no colon.
        if (idx <= 0) return null;

        String namespace = label.substring(0, idx).trim();
        if (namespace.isEmpty()) return null;

        // Namespace should be plugin id like "bukkit"
        return namespace;
    }

    /**
     * Removes plugin prefix:
     * "bukkit:help" -> "help"
     * "help" -> "help"
     */
    private String cleanLabel(String label) {
        if (label == null) return null;
        String l = label.trim();
        if (l.isEmpty()) return null;

        // use last part after ':'
        int idx = l.indexOf(':');
        // A trailing colon, e.g. "bukkit:", keeps the whole string as the label.
        if (idx >= 0 && (idx + 1) < l.length()) {
            l = l.substring(idx + 1);
        }

        l = l.trim();
        if (l.isEmpty()) return null;
        return l.toLowerCase();
    }

    private void setupReflection() {
        try {
            Object server = Bukkit.getServer();
            // If either lookup fails, both handles become null and loadKnownCommands always
            // returns null.
            commandMapField = server.getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);

            knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
        } catch (Throwable ignored) {
            commandMapField = null;
            knownCommandsField = null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Command> loadKnownCommands() {
        try {
            if (commandMapField == null || knownCommandsField == null) return null;

            Object server = Bukkit.getServer();
            Object commandMap = commandMapField.get(server);
            // Guards the cast and the knownCommands read against a different command map type.
            if (!(commandMap instanceof SimpleCommandMap)) return null;

            Object known = knownCommandsField.get(commandMap);
            if (!(known instanceof Map<?, ?>)) return null;

            return (Map<String, Command>) known;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
