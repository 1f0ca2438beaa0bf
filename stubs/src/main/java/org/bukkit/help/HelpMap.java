package org.bukkit.help;

/**
 * Stand-in for the Bukkit API: the server's help topics.
 */
public interface HelpMap {
    HelpTopic getHelpTopic(String topicName);
}
