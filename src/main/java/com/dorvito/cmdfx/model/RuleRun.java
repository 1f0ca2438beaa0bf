/*
 * Dispatches a rule's configured commands: first each console command as the server console, then
 * each player command as the player. Each command has its leading slash stripped and its
 * placeholders expanded before it is sent.
 */
package com.dorvito.cmdfx.model;

import com.dorvito.cmdfx.util.Placeholders;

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
        // Null lists become empty lists, so execute can loop without null checks.
        this.consoleCommands = consoleCommands == null ? Collections.emptyList() : consoleCommands;
        this.playerCommands = playerCommands == null ? Collections.emptyList() : playerCommands;
    }

    public void execute(JavaPlugin plugin, Player player, String ownerPlugin, String commandLabel, String fullCommand) {
        if (plugin == null || player == null) return;
        if (!player.isOnline()) return;

        Server server = plugin.getServer();
        CommandSender console = server.getConsoleSender();

        for (String cmd : consoleCommands) {
            String cleaned = clean(cmd);
            if (cleaned == null) continue;

            // Placeholders are applied after cleaning. The result is checked for blankness and
            // trimmed again, because expansion can leave whitespace or nothing at all.
            String finalCmd = Placeholders.apply(player, cleaned, ownerPlugin, commandLabel, fullCommand);
            if (isBlank(finalCmd)) continue;

            server.dispatchCommand(console, finalCmd.trim());
        }

        // Online status is checked again because the console commands above may have removed the
        // player; in that case every player command is skipped.
        if (!player.isOnline()) return;

        for (String cmd : playerCommands) {
            String cleaned = clean(cmd);
            if (cleaned == null) continue;

            String finalCmd = Placeholders.apply(player, cleaned, ownerPlugin, commandLabel, fullCommand);
            if (isBlank(finalCmd)) continue;

            player.performCommand(finalCmd.trim());
        }
    }

    /**
     * Trims, drops one leading slash and trims again, returning null for null or blank input. For
     * example, "  / spawn " becomes "spawn" and "//wand" becomes "/wand".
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
