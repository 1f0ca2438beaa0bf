package org.bukkit.help;

/**
 * Stand-in for the Bukkit API: one help topic.
 */
public abstract class HelpTopic {
}
