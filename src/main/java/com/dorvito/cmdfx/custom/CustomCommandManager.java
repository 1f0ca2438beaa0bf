/*
 * Registers the configured custom commands directly into the server's live command map and removes
 * them again on reload. The constructor reaches the map and its label table by reflection; if that
 * fails, they stay null and every registration is refused. reload clears what this manager added,
 * reads the YAML file and registers each command, recording every label it put into the label
 * table so that unregisterAll can remove exactly those.
 */
package com.dorvito.cmdfx.custom;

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

public final class CustomCommandManager {

    private final CmdFX plugin;

    private SimpleCommandMap commandMap;
    /**
     * The server's own label-to-command table, not a copy; removing a key here makes that label
     * stop working.
     */
    private Map<String, Command> knownCommands;

    private final Map<String, PluginCommand> registeredByName = new HashMap<>();
    /**
     * Every label this manager added, in both bare and plugin-prefixed form, so unregistering
     * leaves other plugins' commands alone.
     */
    private final Set<String> registeredKeys = new HashSet<>();

    public CustomCommandManager(CmdFX plugin) {
        this.plugin = plugin;
        hookCommandMap();
    }

    public void loadAndRegister() {
        reload();
    }

    public void reload() {
        unregisterAll();

        List<CustomCommand> commands = loadFromFile();
        if (commands.isEmpty()) {
            plugin.getLogger().info("[CmdFX] Custom commands: none loaded.");
            return;
        }

        for (CustomCommand c : commands) {
            if (c == null) continue;
            register(c);
        }
    }

    public int getRegisteredCount() {
        // Counts primary names only; aliases are not included.
        return registeredByName.size();
    }

    public void unregisterAll() {
        // Without the label table there is nothing to remove, so only the bookkeeping is reset.
        if (knownCommands == null || registeredKeys.isEmpty()) {
            registeredByName.clear();
            registeredKeys.clear();
            return;
        }

        for (String key : registeredKeys) {
            knownCommands.remove(key);
        }

        registeredByName.clear();
        registeredKeys.clear();
    }

    private boolean register(CustomCommand custom) {
        if (custom == null || commandMap == null || knownCommands == null) return false;

        String name = safeLower(custom.getName());
        if (name.isEmpty()) return false;

        // An existing label, whether from the server or another plugin, is not overwritten; the
        // command is skipped with a warning. Aliases that clash are dropped silently further down.
        if (knownCommands.containsKey(name)) {
            plugin.getLogger().warning("Skipped custom command '/" + name + "' (already exists).");
            return false;
        }

        try {
            PluginCommand cmd = createPluginCommand(name);
            if (cmd == null) return false;

            cmd.setExecutor(new CustomCommandExecutor(plugin, custom));

            // aliases
            List<String> aliases = new ArrayList<>();
            Set<String> aliasSet = custom.getAliases();
            if (aliasSet != null && !aliasSet.isEmpty()) {
                for (String a : aliasSet) {
                    String al = safeLower(a);
                    if (al.isEmpty()) continue;
                    if (al.equals(name)) continue;
                    if (knownCommands.containsKey(al)) continue;
                    aliases.add(al);
                }
            }
            if (!aliases.isEmpty()) cmd.setAliases(aliases);

            // optional permission
            String perm = custom.getPermission();
            if (perm != null && !perm.trim().isEmpty()) {
                cmd.setPermission(perm.trim());
            }

            // register with the server's command map
            commandMap.register(plugin.getDescription().getName(), cmd);

            registeredByName.put(name, cmd);
            trackKeys(name);
            for (String al : aliases) trackKeys(al);

            return true;

        } catch (Throwable t) {
            plugin.getLogger().severe("Failed to register custom command '/" + name + "': " + t.getMessage());
            return false;
        }
    }

    private void trackKeys(String label) {
        if (label == null || label.isEmpty()) return;
        String key = label.toLowerCase();
        registeredKeys.add(key);

        // Example: plugin name CmdFX and label "hi" record the keys "hi" and "cmdfx:hi".
        String fallback = plugin.getDescription().getName().toLowerCase() + ":" + key;
        registeredKeys.add(fallback);
    }

    private List<CustomCommand> loadFromFile() {
        File file = new File(plugin.getDataFolder(), "custom_cmds.yml");
        if (!file.exists()) {
            // Copies the bundled default file on first run without overwriting an existing one.
            plugin.saveResource("custom_cmds.yml", false);
        }
        CustomCommandsFile cfg = new CustomCommandsFile(plugin, file);
        return cfg.load();
    }

    private void hookCommandMap() {
        try {
            Object server = Bukkit.getServer();
            // The field is looked up on the runtime server class, so a server without it ends in
            // the catch below with a warning.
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
                @SuppressWarnings("unchecked")
                Map<String, Command> cast = (Map<String, Command>) known;
                knownCommands = cast;
            }

        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to hook 'cmdMap': " + t.getMessage());
        }
    }

    private PluginCommand createPluginCommand(String name) throws Exception {
        // The PluginCommand constructor is not public, so it is opened by reflection to build
        // commands that are not declared in the plugin description.
        Constructor<PluginCommand> c = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        c.setAccessible(true);
        return c.newInstance(name, plugin);
    }

    private String safeLower(String s) {
        if (s == null) return "";
        return s.trim().toLowerCase();
    }
}
