package org.bukkit.command;

/**
 * Stand-in for the Bukkit API: the server console.
 */
public interface ConsoleCommandSender extends CommandSender {
}
