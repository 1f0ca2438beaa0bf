/*
 * Runs one custom command when a sender types it, checking permission, player-only, cooldown and
 * argument count in that order and answering the first failure with the configured or built-in
 * text before stopping. When all checks pass it records the player's cooldown, builds the
 * substitution values, and schedules the message lines and the run commands as two separate
 * delayed tasks. Each executor keeps its own cooldown map, so cooldowns are per command and per
 * player and are lost when the manager builds new executors on reload.
 */
package com.dorvito.cmdfx.custom;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.util.Placeholders;
import com.dorvito.cmdfx.util.TextUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CustomCommandExecutor implements CommandExecutor {

    private static final String OWNER_PLUGIN = "CUSTOM";

    private final CmdFX plugin;
    private final CustomCommand custom;

    /**
     * Maps a player UUID to the millisecond time of that player's last accepted run; console
     * senders never get an entry.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public CustomCommandExecutor(CmdFX plugin, CustomCommand custom) {
        this.plugin = plugin;
        this.custom = custom;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender == null || plugin == null || custom == null) {
            // Returning true on every path means the server never prints the command's own usage
            // text.
            return true;
        }

        Player player = (sender instanceof Player) ? (Player) sender : null;

        String prefix = plugin.config().prefix();
        String name = custom.getName();

        // 1) Permission
        String perm = custom.getPermission();
        if (perm != null && !perm.isEmpty() && !sender.hasPermission(perm)) {
            String noPerm = custom.getNoPermissionMessage();
            if (noPerm != null && !noPerm.trim().isEmpty()) {
                sender.sendMessage(TextUtils.colorize(noPerm.replace("{prefix}", prefix)));
            } else {
                sender.sendMessage(plugin.config().msg("no-permission"));
            }
            return true;
        }

        // 2) Player-only: any sender that is not a player is refused
        if (custom.isPlayerOnly() && player == null) {
            String consoleMsg = custom.getConsoleMessage();
            if (consoleMsg != null && !consoleMsg.trim().isEmpty()) {
                sender.sendMessage(TextUtils.colorize(consoleMsg.replace("{prefix}", prefix)));
            } else {
                sender.sendMessage(TextUtils.colorize(prefix + " &cThis command can only be used in-game."));
            }
            return true;
        }

        // 3) Cooldown (only players can have personal cooldown)
        if (player != null && custom.getCooldownMs() > 0) {
            long now = System.currentTimeMillis();
            long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            // Example: with a 5000 ms cooldown, a last run at 10000 and now at 12000, 2000 < 5000,
            // so the call is refused; an absent entry counts as time 0, which passes.
            if (now - last < custom.getCooldownMs()) {
                String cdMsg = custom.getCooldownMessage();
                if (cdMsg != null && !cdMsg.trim().isEmpty()) {
                    sender.sendMessage(TextUtils.colorize(cdMsg.replace("{prefix}", prefix)));
                } else {
                    sender.sendMessage(TextUtils.colorize(prefix + " &cPlease wait before using this again."));
                }
                return true;
            }
        }

        // 4) Args validation
        int minArgs = custom.getMinArgs();
        if (minArgs > 0) {
            int provided = (args == null) ? 0 : args.length;
            if (provided < minArgs) {
                String usage = custom.getUsage();
                if (usage != null && !usage.trim().isEmpty()) {
                    sender.sendMessage(TextUtils.colorize(usage.replace("{prefix}", prefix)));
                } else {
                    sender.sendMessage(TextUtils.colorize(prefix + " &cInvalid usage."));
                }
                return true;
            }
        }

        // The cooldown starts once the command runs
        if (player != null && custom.getCooldownMs() > 0) cooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        // 5) Variables
        String fullCmd = buildFullCommand(label, args);
        // Both values are computed now so the delayed tasks use the arguments as they were typed.
        String argsJoined = (args == null || args.length == 0) ? "" : joinArgs(args);

        // 6) Messages (delayed)
        if (custom.getMessages() != null && custom.getMessages().isEnabled()) {
            long delay = custom.getMessages().getDelayTicks();
            TextUtils.runLater(plugin, delay, () -> {
                // If the player left before the delay ended, nothing is sent; console senders have
                // a null player and still get the lines.
                if (player != null && !player.isOnline()) return;
                for (String line : custom.getMessages().getLines()) {
                    if (line == null || line.trim().isEmpty()) continue;
                    String msg = applyAll(player, line, name, fullCmd, argsJoined, prefix);
                    sender.sendMessage(TextUtils.colorize(msg));
                }
            });
        }

        // 7) Run commands (delayed)
        if (custom.getRun() != null && custom.getRun().isEnabled()) {
            long delay = custom.getRun().getDelayTicks();
            TextUtils.runLater(plugin, delay, () -> {
                // The same logout guard as the message task, checked separately because the two
                // delays can differ.
                if (player != null && !player.isOnline()) return;

                // player commands first, then console commands
                if (player != null) {
                    for (String cmdLine : custom.getRun().getPlayerCommands()) {
                        String cleaned = clean(cmdLine);
                        if (cleaned == null) continue;
                        String finalCmdLine = applyAll(player, cleaned, name, fullCmd, argsJoined, prefix);
                        if (finalCmdLine == null || finalCmdLine.trim().isEmpty()) continue;
                        // A second slash strip, because a placeholder value can itself start with
                        // a slash after clean removed the first one.
                        if (finalCmdLine.startsWith("/")) finalCmdLine = finalCmdLine.substring(1).trim();
                        player.performCommand(finalCmdLine);
                    }
                }

                // Console commands run for any sender, using the player's placeholders when there
                // is a player and a null player otherwise.
                for (String cmdLine : custom.getRun().getConsoleCommands()) {
                    String cleaned = clean(cmdLine);
                    if (cleaned == null) continue;
                    String finalCmdLine = applyAll(player, cleaned, name, fullCmd, argsJoined, prefix);
                    if (finalCmdLine == null || finalCmdLine.trim().isEmpty()) continue;
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), finalCmdLine);
                }
            });
        }

        return true;
    }

    /**
     * Substitution order matters: {prefix} is filled first, then Placeholders.apply runs, then the
     * argument tokens are filled, so text the sender typed stays literal. Example: an argument
     * "{prefix}" turns {args} into the literal text "{prefix}".
     */
    private String applyAll(Player player, String text, String commandName, String fullCommand, String argsJoined, String prefix) {
        String out = text.replace("{prefix}", prefix);

        // Placeholders
        out = Placeholders.apply(player, out, OWNER_PLUGIN, commandName, fullCommand);

        // Arg carrier last, so the typed arguments are not expanded
        out = out.replace("%cmdfx_args%", argsJoined).replace("{args}", argsJoined);

        return out;
    }

    /**
     * Joins the trimmed, non-blank arguments with single spaces; for example, ["  a", "", "b "]
     * gives "a b".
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

    /**
     * Rebuilds what was typed as a slash command with cleaned arguments; for example, label "Hi"
     * with args ["x", " y "] gives "/Hi x y", and a blank label gives just "/".
     */
    private String buildFullCommand(String label, String[] args) {
        String base = (label == null) ? "" : label.trim();
        if (base.isEmpty()) {
            return "/";
        }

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
     * Trims, drops one leading slash and trims again; null, blank or a lone slash yields null so
     * the caller skips that line. Example: " / say hi" gives "say hi".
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
