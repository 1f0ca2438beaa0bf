/*
 * Runs one custom command, checking permission, player-only, cooldown and minimum argument count
 * in that order and stopping with a message at the first one that fails. When all pass it records
 * the cooldown, builds the full typed command and the joined arguments, and schedules the message
 * and run actions through TextUtils.runLater with their own delays. Both scheduled tasks expand
 * placeholders with applyAll and skip their work if the player has gone offline by then. Cooldown
 * times live in a per-instance map keyed by player UUID, so each custom command keeps its own
 * cooldowns. Every path returns true.
 */
package com.dorvito.cmdfx.command.custom;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.placeholder.PlaceholderService;
import com.dorvito.cmdfx.util.TextUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * CustomCommandExecutor - Executes custom commands
 */
public final class CustomCommandExecutor implements CommandExecutor {

    // Owner name passed to the placeholder service for custom commands
    private static final String OWNER_PLUGIN = "CUSTOM";

    private final CmdFX plugin;
    private final CustomCommand custom;
    /**
     * Entries are added on each successful use and are not removed by this class.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<UUID, Long>();

    public CustomCommandExecutor(CmdFX plugin, CustomCommand custom) {
        this.plugin = plugin;
        this.custom = custom;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender == null || plugin == null || custom == null) return true;

        Player player = sender instanceof Player ? (Player) sender : null;

        // Read on every call, so a reloaded prefix takes effect without rebuilding the executor.
        String prefix = plugin.config().prefix();
        String name = custom.getName();

        // Permission check first
        String perm = custom.getPermission();
        if (perm != null && !perm.isEmpty() && !sender.hasPermission(perm)) {
            String noPerm = custom.getNoPermissionMessage();
            if (noPerm == null || noPerm.trim().isEmpty()) {
                // A blank custom message falls back to the config's no-permission text.
                sender.sendMessage(plugin.config().msg("no-permission"));
            } else {
                sender.sendMessage(TextUtils.colorize(noPerm.replace("{prefix}", prefix)));
            }
            return true;
        }

        // Player-only commands are refused for any sender that is not a player
        if (custom.isPlayerOnly() && player == null) {
            String consoleMsg = custom.getConsoleMessage();
            if (consoleMsg == null || consoleMsg.trim().isEmpty()) {
                sender.sendMessage(TextUtils.colorize(prefix + " &cThis command can only be used in-game."));
            } else {
                sender.sendMessage(TextUtils.colorize(consoleMsg.replace("{prefix}", prefix)));
            }
            return true;
        }

        // Per-player cooldown
        if (player != null && custom.getCooldownMs() > 0L) {
            // Only players are rate-limited. With a 3000 ms cooldown and a last use at 10000, a
            // call at 12000 gives 2000 < 3000 and is refused; a first use has last 0 and passes.
            long now = System.currentTimeMillis();
            long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            if (now - last < custom.getCooldownMs()) {
                String cdMsg = custom.getCooldownMessage();
                if (cdMsg == null || cdMsg.trim().isEmpty()) {
                    sender.sendMessage(TextUtils.colorize(prefix + " &cPlease wait before using this again."));
                } else {
                    sender.sendMessage(TextUtils.colorize(cdMsg.replace("{prefix}", prefix)));
                }
                return true;
            }
        }

        // Args check
        int minArgs = custom.getMinArgs();
        if (minArgs > 0) {
            // Raw array length, so blank arguments count here even though joinArgs drops them.
            int provided = args == null ? 0 : args.length;
            if (provided < minArgs) {
                String usage = custom.getUsage();
                if (usage == null || usage.trim().isEmpty()) {
                    sender.sendMessage(TextUtils.colorize(prefix + " &cInvalid usage."));
                } else {
                    sender.sendMessage(TextUtils.colorize(usage.replace("{prefix}", prefix)));
                }
                return true;
            }
        }

        // The cooldown starts once the command runs
        if (player != null && custom.getCooldownMs() > 0L) cooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        // The label is what the sender typed, so an alias appears as typed: label "hub" with args
        // [" a ", ""] gives "/hub a".
        String fullCmd = buildFullCommand(label, args);
        String argsJoined = (args == null || args.length == 0) ? "" : joinArgs(args);

        // Messages
        if (custom.getMessages() != null && custom.getMessages().isEnabled()) {
            long delay = custom.getMessages().getDelayTicks();
            // The task captures the player, sender and precomputed strings, but reads the lines
            // from the command when it runs.
            TextUtils.runLater(plugin, delay, () -> {
                // Skip if the player went offline
                if (player != null && !player.isOnline()) return;

                for (String line : custom.getMessages().getLines()) {
                    if (line == null || line.trim().isEmpty()) continue;
                    String msg = applyAll(player, line, name, fullCmd, argsJoined, prefix);
                    sender.sendMessage(TextUtils.colorize(msg));
                }
            });
        }

        // Run
        if (custom.getRun() != null && custom.getRun().isEnabled()) {
            long delay = custom.getRun().getDelayTicks();
            TextUtils.runLater(plugin, delay, () -> {
                // Skip if the player went offline
                if (player != null && !player.isOnline()) return;

                if (player != null) {
                    for (String cmd : custom.getRun().getPlayerCommands()) {
                        String c = clean(cmd);
                        if (c == null) continue;
                        c = applyAll(player, c, name, fullCmd, argsJoined, prefix);
                        if (c == null || c.trim().isEmpty()) continue;
                        // clean already removed a leading slash, but placeholder expansion can add
                        // one back, so it is stripped again before performCommand.
                        if (c.startsWith("/")) c = c.substring(1).trim();
                        player.performCommand(c);
                    }
                }

                // Console commands run for every sender; when the sender is not a player, a null
                // player is passed to placeholder expansion.
                for (String cmd : custom.getRun().getConsoleCommands()) {
                    String c = clean(cmd);
                    if (c == null) continue;
                    c = applyAll(player, c, name, fullCmd, argsJoined, prefix);
                    if (c == null || c.trim().isEmpty()) continue;
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), c);
                }
            });
        }

        return true;
    }

    /**
     * Because {args} is filled in after external placeholders, "Hi {args}" with the argument "%x%"
     * ends as "Hi %x%".
     */
    private String applyAll(Player player, String text, String commandName, String fullCommand, String argsJoined, String prefix) {
        // 1. Prefix first
        String out = text.replace("{prefix}", prefix);
        
        // 2. PlaceholderAPI and other external placeholders
        out = PlaceholderService.apply(player, out, OWNER_PLUGIN, commandName, fullCommand);
        
        // 3. Custom command placeholders last, so the typed arguments are not expanded
        out = out.replace("%cmdfx_args%", argsJoined).replace("{args}", argsJoined);
        
        return out;
    }

    /**
     * Drops null and blank arguments and trims the rest, separating them with single spaces: ["a",
     * " ", "b "] gives "a b".
     */
    private String joinArgs(String[] args) {
        StringBuilder sb = new StringBuilder(64);
        for (String a : args) {
            if (a == null) continue;
            String v = a.trim();
            if (v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(v);
        }
        return sb.toString();
    }

    private String buildFullCommand(String label, String[] args) {
        String base = label == null ? "" : label.trim();
        // A blank label gives just "/" with no arguments.
        if (base.isEmpty()) return "/";

        StringBuilder sb = new StringBuilder(32);
        sb.append('/').append(base);

        if (args != null && args.length > 0) {
            for (String a : args) {
                if (a == null) continue;
                String v = a.trim();
                if (v.isEmpty()) continue;
                sb.append(' ').append(v);
            }
        }

        return sb.toString();
    }

    /**
     * Returns null for null, blank or a lone "/", which callers skip; "/ say hi" becomes "say hi".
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
}
