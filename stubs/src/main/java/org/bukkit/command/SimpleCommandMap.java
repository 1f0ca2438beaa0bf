package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Bukkit API: the server's commands by lower-case label, alias and
 * "prefix:label".
 */
public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /** Stores the label and aliases where they are free, and always their "prefix:" forms. */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.trim().toLowerCase();
        boolean registered = register(prefix, command.getName(), command);
        for (String alias : command.getAliases()) {
            register(prefix, alias, command);
        }
        return registered;
    }

    private boolean register(String prefix, String label, Command command) {
        String key = label.trim().toLowerCase();
        knownCommands.put(prefix + ":" + key, command);
        return knownCommands.putIfAbsent(key, command) == null;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    /** Runs a command line without its slash; false when no such command is known. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
