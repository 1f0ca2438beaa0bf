/*
 * Executor for /cmdfx that lowercases the first argument and dispatches to reload, sounds or help,
 * answering anything else with the unknown-subcommand message. Reload and sounds each check their
 * own permission, while help needs none. The sounds branch filters the server's Sound enum by an
 * optional query and prints one 50-entry page, counting matches as it goes to tell an empty search
 * from a page past the end. Every path returns true, so Bukkit never falls back to the plugin.yml
 * usage text.
 */
package com.dorvito.cmdfx.command;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.util.DebugLogger;
import com.dorvito.cmdfx.util.MessageManager;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * CmdFX Command - Handles /cmdfx subcommands
 * 
 * Commands:
 * - /cmdfx reload - Reload all configuration
 * - /cmdfx sounds [page] [query] - List available sounds
 * - /cmdfx help - List the commands
 */
public final class CmdFXCommand implements CommandExecutor {

    private final CmdFX plugin;

    public CmdFXCommand(CmdFX plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Missing sender or plugin ends the command silently.
        if (sender == null || plugin == null) return true;

        MessageManager msg = plugin.messages();
        if (msg == null) {
            sender.sendMessage("§cCmdFX message system not initialized!");
            return true;
        }

        if (args == null || args.length == 0) {
            sender.sendMessage(msg.getMessage("usage"));
            return true;
        }

        // Only the subcommand word is lowercased; the remaining arguments are handled per branch.
        String sub = args[0].toLowerCase();

        // ==================== RELOAD COMMAND ====================
        if (sub.equals("reload")) {
            if (!sender.hasPermission("cmdfx.reload")) {
                sender.sendMessage(msg.getMessage("no-permission"));
                return true;
            }

            long startTime = DebugLogger.startTimer();

            try {
                DebugLogger.info("Reload command executed by: {0}", sender.getName());
                plugin.reloadAll();
                // Measured from the timer above, so it includes logging as well as the reload
                // itself.
                long elapsed = System.currentTimeMillis() - startTime;
                sender.sendMessage(msg.getMessage("reload-success", "{ms}", String.valueOf(elapsed)));
                DebugLogger.logTime(startTime, "Reload command");
            } catch (Throwable t) {
                sender.sendMessage(msg.getMessage("reload-failed"));
                plugin.getLogger().severe("Reload failed: " + t.getMessage());
                DebugLogger.error("Reload command failed", t);
                t.printStackTrace();
            }
            return true;
        }

        // ==================== SOUNDS COMMAND ====================
        if (sub.equals("sounds")) {
            if (!sender.hasPermission("cmdfx.sounds")) {
                sender.sendMessage(msg.getMessage("no-permission"));
                return true;
            }

            // Only a positive integer in args[1] is taken as the page, which moves the query to
            // args[2]. For example, "sounds 2 block break" gives page 2 and query BLOCK_BREAK, but
            // "sounds 0 x" keeps page 1 and searches for 0_X.
            int page = 1;
            int queryStartIndex = 1;

            // Parse page number if provided
            if (args.length >= 2) {
                int parsed = parseInt(args[1]);
                if (parsed > 0) {
                    page = parsed;
                    queryStartIndex = 2;
                }
            }

            // Build search query
            String query = "";
            if (args.length > queryStartIndex) {
                StringBuilder sb = new StringBuilder(32);
                for (int i = queryStartIndex; i < args.length; i++) {
                    if (args[i] == null) continue;
                    String part = args[i].trim();
                    if (part.isEmpty()) continue;

                    if (sb.length() > 0) sb.append('_');
                    sb.append(part);
                }
                // Words are joined with underscores and uppercased to match enum constant names,
                // so "note block" searches for NOTE_BLOCK.
                query = sb.toString().toUpperCase();
            }

            // Page size
            int perPage = 50;
            // Zero-based positions among the matches: page 3 covers matches 100 to 149.
            int startIndex = (page - 1) * perPage;
            int endIndex = startIndex + perPage;

            // Filter and display sounds
            int matched = 0;
            int shown = 0;

            for (Sound s : Sound.values()) {
                String name = s.name();
                if (!query.isEmpty() && !name.contains(query)) continue;

                // Matches before the page are counted but not shown.
                if (matched < startIndex || matched >= endIndex) {
                    matched++;
                    if (matched >= endIndex) break;
                    continue;
                }

                // The header is printed together with the first entry, so an empty page prints no
                // header.
                if (shown == 0) {
                    sender.sendMessage(msg.getMessage("sounds-header", "{page}", String.valueOf(page)));
                    sender.sendMessage(msg.getMessage("sounds-showing"));
                    if (!query.isEmpty()) {
                        sender.sendMessage(msg.getMessage("sounds-search", "{query}", query));
                    }
                }

                sender.sendMessage(msg.getMessage("sounds-entry", "{sound}", name));
                shown++;
                matched++;

                // Stopping once the page is full means matched never exceeds endIndex and is not a
                // total count.
                if (matched >= endIndex) break;
            }

            if (matched == 0) {
                sender.sendMessage(msg.getMessage("sounds-none-found"));
                return true;
            }

            // Matches exist but lie before this page: with 30 matches, page 2 ends with matched 30
            // and shown 0.
            if (shown == 0) {
                sender.sendMessage(msg.getMessage("sounds-none-on-page", "{page}", String.valueOf(page)));
                return true;
            }

            // The hint is sent after every page that showed entries, including a final partial
            // one. The query is lowercased with a trailing space for reuse in the suggested
            // command, or is empty when there was no query.
            String nextQuery = query.isEmpty() ? "" : query.toLowerCase() + " ";
            sender.sendMessage(msg.getMessage("sounds-next-page",
                "{next}", String.valueOf(page + 1),
                "{query}", nextQuery));
            return true;
        }

        // ==================== HELP COMMAND ====================
        if (sub.equals("help")) {
            for (String line : msg.getMessages("help-header", "help-reload", "help-sounds", "help-help")) {
                sender.sendMessage(line);
            }
            return true;
        }

        // ==================== UNKNOWN SUBCOMMAND ====================
        sender.sendMessage(plugin.config().msg("unknown-subcommand"));
        return true;
    }

    /**
     * Returns -1 for null, non-numeric or out-of-range text, which the caller treats like any
     * other non-positive value.
     */
    private int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
