package org.bukkit.event;

/**
 * Stand-in for the Bukkit API: a class with event handlers.
 */
public interface Listener {
}
