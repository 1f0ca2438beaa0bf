package com.dorvito.cmdfx.util;

import com.dorvito.cmdfx.rule.Rule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Expands command groups and handles command name collection for the CmdFX plugin.
 */
public class CommandExpander {

  /**
   * Interface for loading rules from config sections.
   * Can be implemented via lambda.
   */
  public interface RuleLoader {
    Rule loadRule(ConfigurationSection section);
  }

  /**
   * Expands all command groups, patterns and command entries in the configuration into
   * command mappings. Each command in a group is mapped to the same rule configuration.
   *
   * @param pluginSection The root configuration section for the plugin
   * @param ruleLoader The loader to convert config sections to Rule objects
   * @return A map of command names to Rule configurations
   */
  public static Map<String, Rule> expandCommands(ConfigurationSection pluginSection,
      RuleLoader ruleLoader) {
    // Missing input gives an empty, immutable map rather than an exception.
    if (pluginSection == null || ruleLoader == null) {
      return Collections.emptyMap();
    }

    // Insertion order matters: getRuleForCommand scans entries in this order, so the first pattern
    // that matches, in config order, wins.
    Map<String, Rule> expandedRules = new LinkedHashMap<>();

    // Any exception in any stage discards all stages, and the caller gets an empty map, never a
    // partial one.
    try {
      // 1. Expand command groups
      DebugLogger.debug("Expanding command groups...");
      Map<String, Rule> groupRules = expandCommandGroups(pluginSection, ruleLoader);
      expandedRules.putAll(groupRules);
      DebugLogger.debug("Expanded {0} commands from groups", groupRules.size());

      // 2. Expand command patterns (patterns can match multiple commands)
      //    Store patterns separately so they can be matched dynamically
      DebugLogger.debug("Expanding command patterns...");
      Map<String, Rule> patternRules = expandCommandPatterns(pluginSection, ruleLoader);
      // Pattern keys carry the "__pattern__:" prefix, so they cannot overwrite or be overwritten
      // by exact command names.
      expandedRules.putAll(patternRules);
      DebugLogger.debug("Stored {0} pattern rules", patternRules.size());

      // 3. Expand commands section (command names in comma-separated lists)
      DebugLogger.debug("Expanding commands section...");
      Map<String, Rule> commandRules = expandCommandsSection(pluginSection, ruleLoader);
      // This section is merged last. A name here replaces the same name from a group, while
      // keeping the position the group gave it.
      expandedRules.putAll(commandRules);
      DebugLogger.debug("Expanded {0} commands from commands section", commandRules.size());

      DebugLogger.info("Total expanded commands: {0}", expandedRules.size());
      return expandedRules;

    } catch (Exception e) {
      DebugLogger.error("Failed to expand commands", e);
      return Collections.emptyMap();
    }
  }

  /**
   * Expands command groups into individual command mappings.
   *
   * @param pluginSection The plugin configuration section
   * @param ruleLoader The rule loader
   * @return Map of expanded commands
   */
  private static Map<String, Rule> expandCommandGroups(ConfigurationSection pluginSection,
      RuleLoader ruleLoader) {
    Map<String, Rule> result = new LinkedHashMap<>();

    ConfigurationSection groupsSection = pluginSection.getConfigurationSection("command-groups");
    if (groupsSection == null) {
      return result;
    }

    // Only direct children are read. Each child must itself be a section, or it is skipped
    // silently.
    for (String groupName : groupsSection.getKeys(false)) {
      ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
      if (groupSection == null) {
        continue;
      }

      // Get commands in this group
      List<String> commands = groupSection.getStringList("commands");
      // A group without a "commands" list is skipped before its rule is loaded, so the loader is
      // not called for it.
      if (commands == null || commands.isEmpty()) {
        DebugLogger.warn("Group '{0}' has no commands", groupName);
        continue;
      }

      // Load the rule for this group
      Rule groupRule = ruleLoader.loadRule(groupSection);
      // One Rule instance is loaded per group and shared by every command in that group.
      if (groupRule == null) {
        DebugLogger.warn("Group '{0}' has no valid rule configuration", groupName);
        continue;
      }

      // Map each command to the group rule
      for (String command : commands) {
        if (command == null) {
          continue;
        }

        // Normalize command name (trim whitespace, lowercase)
        String cmd = command.trim().toLowerCase();
        if (cmd.isEmpty()) {
          continue;
        }

        // Names are trimmed and lowercased, e.g. " Spawn " becomes "spawn". If two groups list the
        // same name, the later group's rule wins.
        result.put(cmd, groupRule);
        DebugLogger.debug("Group '{0}': Added command '{1}'", groupName, cmd);
      }
    }

    return result;
  }

  /**
   * Collects command pattern entries as pattern rules.
   * 
   * NOTE: Pattern entries with comma-separated commands (e.g., "/ba, /bb") store a single rule
   * that can match any of the comma-separated patterns.
   *
   * @param pluginSection The plugin configuration section
   * @param ruleLoader The rule loader
   * @return Map of pattern rules (keys are pattern strings, only checked if no exact match is found)
   */
  private static Map<String, Rule> expandCommandPatterns(ConfigurationSection pluginSection,
      RuleLoader ruleLoader) {
    Map<String, Rule> result = new LinkedHashMap<>();

    ConfigurationSection patternsSection =
        pluginSection.getConfigurationSection("command-patterns");
    if (patternsSection == null) {
      return result;
    }

    for (String patternKey : patternsSection.getKeys(false)) {
      if (patternKey == null) {
        continue;
      }

      ConfigurationSection patternSection = patternsSection.getConfigurationSection(patternKey);
      if (patternSection == null) {
        continue;
      }

      // Load the rule for this pattern
      // The pattern key itself is the pattern (e.g., "sa bye*" or "/ba, /bb")
      Rule patternRule = ruleLoader.loadRule(patternSection);
      if (patternRule == null) {
        DebugLogger.warn("Pattern '{0}' has no valid rule configuration", patternKey);
        continue;
      }

      // Store pattern with a special prefix so we can distinguish it from exact command mappings
      // Keep the entire pattern string as-is (whether it contains commas or not)
      // The pattern matching will handle comma-separated values
      String patternStr = patternKey.toLowerCase();
      // The key is lowercased but not trimmed here. Trimming of each comma piece happens at match
      // time. Case does not matter anyway, since matching is case-insensitive.
      result.put("__pattern__:" + patternStr, patternRule);
      DebugLogger.debug("Pattern: Stored '{0}'", patternKey);
    }

    return result;
  }

  /**
   * Expands the commands section into individual command mappings.
   * Keys in [commands] can be lists separated by commas.
   *
   * @param pluginSection The plugin configuration section
   * @param ruleLoader The rule loader
   * @return Map of expanded commands
   */
  private static Map<String, Rule> expandCommandsSection(ConfigurationSection pluginSection,
      RuleLoader ruleLoader) {
    Map<String, Rule> result = new LinkedHashMap<>();

    ConfigurationSection commandsSection = pluginSection.getConfigurationSection("commands");
    if (commandsSection == null) {
      return result;
    }

    for (String commandKey : commandsSection.getKeys(false)) {
      if (commandKey == null) {
        continue;
      }

      ConfigurationSection commandSection = commandsSection.getConfigurationSection(commandKey);
      if (commandSection == null) {
        continue;
      }

      // Load the rule for this command or list
      Rule commandRule = ruleLoader.loadRule(commandSection);
      if (commandRule == null) {
        DebugLogger.warn("Command '{0}' has no valid rule configuration", commandKey);
        continue;
      }

      // Check if key contains commas (list of commands)
      if (commandKey.contains(",")) {
        // Split comma-separated list
        String[] commands = commandKey.split(",");
        // split drops trailing empty pieces, and blank pieces are skipped below. For example,
        // "Home, SetHome,,warp" yields "home", "sethome" and "warp", all sharing one rule.
        for (String cmd : commands) {
          if (cmd == null) {
            continue;
          }

          cmd = cmd.trim().toLowerCase();
          if (cmd.isEmpty()) {
            continue;
          }

          result.put(cmd, commandRule);
          DebugLogger.debug("Inline list: Added command '{0}'", cmd);
        }
      } else {
        // Single command
        String cmd = commandKey.trim().toLowerCase();
        // A key that is blank after trimming is dropped silently, with no warning.
        if (!cmd.isEmpty()) {
          result.put(cmd, commandRule);
          DebugLogger.debug("Command: Added '{0}'", cmd);
        }
      }
    }

    return result;
  }

  /**
   * Gets the rule for a specific command from the expanded rules map.
   * Checks exact command mappings first, then pattern rules.
   *
   * @param command The command name (will be normalized to lowercase)
   * @param expandedRules The expanded rules map (includes exact mappings and pattern rules)
   * @return The Rule for this command, or null if not found
   */
  public static Rule getRuleForCommand(String command, Map<String, Rule> expandedRules) {
    if (command == null || expandedRules == null) {
      return null;
    }

    // Normalize command name
    String cmd = command.trim().toLowerCase();

    // First, check for exact command mapping
    Rule exactMatch = expandedRules.get(cmd);
    // An exact name always beats any pattern, however broad the pattern is.
    if (exactMatch != null) {
      DebugLogger.debug("Exact match for command '{0}'", cmd);
      return exactMatch;
    }

    // Second, check pattern rules (keys starting with "__pattern__:")
    for (Map.Entry<String, Rule> entry : expandedRules.entrySet()) {
      // Every lookup with no exact match scans the whole map and compiles a regex for each pattern
      // it tries.
      String key = entry.getKey();
      if (key.startsWith("__pattern__:")) {
        // The prefix is stripped, so matching sees the raw, lowercased pattern key.
        String pattern = key.substring("__pattern__:".length());
        if (matchesPattern(cmd, pattern)) {
          DebugLogger.debug("Pattern match: '{0}' matches '{1}'", cmd, pattern);
          return entry.getValue();
        }
      }
    }

    return null;
  }

  /**
   * Checks if a command matches a glob-like pattern. Supports '*' as a wildcard and treats the rest
   * of the string as literal characters. Matching is anchored at start and end.
   * 
   * Patterns can be comma-separated (e.g., "/ba, /bb"), matching any of the patterns.
   */
  private static boolean matchesPattern(String command, String pattern) {
    if (command == null || pattern == null) {
      return false;
    }

    // Check if pattern contains commas - if so, split and check each individual pattern
    if (pattern.contains(",")) {
      // Split pattern by commas and check each one
      String[] patterns = pattern.split(",");
      for (String p : patterns) {
        if (p == null) {
          continue;
        }
        // Each piece is trimmed, so "/ba, /bb" tests "/ba" and then "/bb".
        p = p.trim();
        if (matchesSinglePattern(command, p)) {
          return true;
        }
      }
      return false;
    }

    // Pattern doesn't contain commas - match it directly
    return matchesSinglePattern(command, pattern);
  }

  /**
   * Checks if a command matches a single pattern (no commas).
   * 
   * @param command The command to match
   * @param pattern The single pattern (no commas)
   * @return true if the command matches the pattern
   */
  private static boolean matchesSinglePattern(String command, String pattern) {
    if (command == null || pattern == null) {
      return false;
    }

    // Escape regex special characters except '*' and then replace '*' with '.*'
    String regex =
        pattern.replace("\\", "\\\\").replace(".", "\\.").replace("(", "\\(").replace(")", "\\)")
            .replace("[", "\\[").replace("]", "\\]").replace("{", "\\{").replace("}", "\\}")
            .replace("?", "\\?").replace("+", "\\+").replace("|", "\\|").replace("^", "\\^")
            .replace("$", "\\$").replace("*", ".*");
    try {
      // The backslash is escaped first, so backslashes added by the later escapes are not doubled.
      // The result is anchored and case-insensitive, e.g. "sa bye*" matches "sa bye" and "SA
      // BYEBYE" but not "xsa bye".
      Pattern p = Pattern.compile("^" + regex + "$", Pattern.CASE_INSENSITIVE);
      return p.matcher(command).matches();
    } catch (Exception e) {
      DebugLogger.warn("Invalid pattern '{0}': {1}", pattern, e.getMessage());
      return false;
    }
  }
}
