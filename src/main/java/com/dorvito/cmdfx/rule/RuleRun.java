/*
 * Dispatches a rule's console commands and then its player commands for one player. Each command
 * is trimmed, a single leading slash is removed, placeholders are applied and argument tokens are
 * replaced before it is sent, and blank results are skipped with a warning. Console commands run
 * as the server console sender and player commands run through the player. A failure in one
 * command is logged and does not stop the rest.
 */
package com.dorvito.cmdfx.rule;

import com.dorvito.cmdfx.placeholder.PlaceholderService;
import com.dorvito.cmdfx.util.ArgumentParser;
import com.dorvito.cmdfx.util.DebugLogger;

import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RuleRun {
    private final List<String> consoleCommands;
    private final List<String> playerCommands;

    public RuleRun(List<String> consoleCommands, List<String> playerCommands) {
        // Null lists become empty lists, so the size calls in the debug line below cannot hit
        // null.
        this.consoleCommands = consoleCommands == null ? Collections.emptyList() : consoleCommands;
        this.playerCommands = playerCommands == null ? Collections.emptyList() : playerCommands;
    }

    public void execute(JavaPlugin plugin, Player player,
                        String ownerPlugin,
                        String commandLabel,
                        String fullCommand,
                        String[] args) {
        if (plugin == null || player == null || !player.isOnline()) {
            DebugLogger.debug("RuleRun skipped - invalid state");
            return;
        }

        // Returns before building the parser or looking up the server when there is nothing to
        // run.
        if ((consoleCommands == null || consoleCommands.isEmpty()) &&
                (playerCommands == null || playerCommands.isEmpty())) {
            DebugLogger.debug("RuleRun skipped - no commands configured");
            return;
        }

        DebugLogger.debug("RuleRun.execute for: {0} (console: {1}, player: {2})",
                commandLabel, consoleCommands.size(), playerCommands.size());

        ArgumentParser argParser = new ArgumentParser(args != null ? args : new String[0]);

        Server server = plugin.getServer();
        CommandSender console = server.getConsoleSender();

        if (consoleCommands != null && !consoleCommands.isEmpty()) {
            for (String cmd : consoleCommands) {
                // Null or whitespace-only entries are skipped without a log. An entry such as "/"
                // passes this check but cleans to null and is logged below.
                if (cmd == null || cmd.trim().isEmpty()) continue;

                try {
                    String cleaned = clean(cmd);
                    if (cleaned == null) {
                        DebugLogger.warn("Console command cleaned to null: {0}", cmd);
                        continue;
                    }

                    String finalCmd = PlaceholderService.apply(player, cleaned, ownerPlugin, commandLabel, fullCommand);
                    finalCmd = argParser.replace(finalCmd);

                    // Substitution may leave only whitespace, and such a command is skipped with a
                    // warning rather than dispatched.
                    if (isBlank(finalCmd)) {
                        DebugLogger.warn("Console command blank after processing: {0}", cmd);
                        continue;
                    }

                    DebugLogger.info("Executing console command: {0}", finalCmd.trim());
                    // The removed leading slash is not added back; a slash produced by
                    // substitution would be kept.
                    server.dispatchCommand(console, finalCmd.trim());
                } catch (Exception e) {
                    DebugLogger.error("Failed to execute console command: {0}", e, cmd);
                    plugin.getLogger().warning("Failed to execute console command: " + cmd + " - " + e.getMessage());
                }
            }
        }

        // Rechecked after the console loop so that player commands are not performed for a player
        // who is no longer online.
        if (!player.isOnline()) {
            DebugLogger.debug("Player went offline, skipping player commands");
            return;
        }

        if (playerCommands != null && !playerCommands.isEmpty()) {
            for (String cmd : playerCommands) {
                if (cmd == null || cmd.trim().isEmpty()) continue;

                try {
                    String cleaned = clean(cmd);
                    if (cleaned == null) {
                        DebugLogger.warn("Player command cleaned to null: {0}", cmd);
                        continue;
                    }

                    String finalCmd = PlaceholderService.apply(player, cleaned, ownerPlugin, commandLabel, fullCommand);
                    finalCmd = argParser.replace(finalCmd);

                    if (isBlank(finalCmd)) {
                        DebugLogger.warn("Player command blank after processing: {0}", cmd);
                        continue;
                    }

                    DebugLogger.info("Executing player command: {0}", finalCmd.trim());
                    // Runs as the player, so the player's own permissions decide whether the
                    // command succeeds.
                    player.performCommand(finalCmd.trim());
                } catch (Exception e) {
                    DebugLogger.error("Failed to execute player command: {0}", e, cmd);
                    plugin.getLogger().warning("Failed to execute player command: " + cmd + " - " + e.getMessage());
                }
            }
        }

        DebugLogger.debug("RuleRun.execute completed for: {0}", commandLabel);
    }

    /**
     * Example: "  / spawn " trims to "/ spawn", drops the slash and trims again to "spawn", while
     * "/" alone gives null. Only one slash is removed, so "//x" becomes "/x".
     */
    private String clean(String cmd) {
        if (cmd == null) return null;
        String s = cmd.trim();
        if (s.isEmpty()) return null;
        if (s.charAt(0) == '/') {
            s = s.substring(1).trim();
            if (s.isEmpty()) return null;
        }
        return s;
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
