package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API: a plugin on the server.
 */
public interface Plugin {
    String getName();

    boolean isEnabled();
}
