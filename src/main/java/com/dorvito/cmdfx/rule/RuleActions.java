/*
 * Holds a rule's effects (sound, chat message, action bar, title and a RuleRun of commands) and
 * fires each enabled one for a player. execute checks the player once and builds one
 * ArgumentParser that all text effects share. It then hands each effect to runNowOrLater with that
 * effect's own delay, so effects with different delays fire independently rather than in a fixed
 * sequence. Text goes through PlaceholderService first and argument substitution second. Each
 * effect catches its own exceptions, so one failing effect does not stop the others from being
 * scheduled or run.
 */
package com.dorvito.cmdfx.rule;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.placeholder.PlaceholderService;
import com.dorvito.cmdfx.util.ArgumentParser;
import com.dorvito.cmdfx.util.DebugLogger;
import com.dorvito.cmdfx.util.TextUtils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class RuleActions {
    private final boolean soundEnabled;
    private final String soundName;
    private final float volume;
    private final float pitch;
    /**
     * Delays are in server ticks, and the constructor clamps negative delays to zero, which means
     * the effect runs immediately.
     */
    private final long soundDelayTicks;

    private final boolean messageEnabled;
    private final String messageText;
    private final long messageDelayTicks;

    private final boolean actionbarEnabled;
    private final String actionbarText;
    private final long actionbarDelayTicks;

    private final boolean titleEnabled;
    private final String title;
    private final String subtitle;
    /**
     * Passed unchanged to TextUtils.sendTitle; unlike the delays, these are not clamped.
     */
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;
    private final long titleDelayTicks;

    private final RuleRun run;
    private final long runDelayTicks;

    public RuleActions(boolean soundEnabled, String soundName, float volume, float pitch, long soundDelayTicks,
                       boolean messageEnabled, String messageText, long messageDelayTicks,
                       boolean actionbarEnabled, String actionbarText, long actionbarDelayTicks,
                       boolean titleEnabled, String title, String subtitle,
                       int fadeIn, int stay, int fadeOut, long titleDelayTicks,
                       RuleRun run, long runDelayTicks) {
        this.soundEnabled = soundEnabled;
        this.soundName = soundName;
        this.volume = volume;
        this.pitch = pitch;
        this.soundDelayTicks = Math.max(0, soundDelayTicks);

        this.messageEnabled = messageEnabled;
        this.messageText = messageText;
        this.messageDelayTicks = Math.max(0, messageDelayTicks);

        this.actionbarEnabled = actionbarEnabled;
        this.actionbarText = actionbarText;
        this.actionbarDelayTicks = Math.max(0, actionbarDelayTicks);

        this.titleEnabled = titleEnabled;
        this.title = title;
        this.subtitle = subtitle;
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
        this.titleDelayTicks = Math.max(0, titleDelayTicks);

        this.run = run;
        this.runDelayTicks = Math.max(0, runDelayTicks);
    }

    public void execute(CmdFX plugin, Player player,
                        String ownerPlugin,
                        String commandLabel,
                        String fullCommand,
                        String[] args) {
        // A null plugin, a null player or an offline player skips every effect, including the
        // command run.
        if (plugin == null || player == null || !player.isOnline()) {
            DebugLogger.debug("RuleActions skipped - invalid state");
            return;
        }

        // A null args array becomes an empty one for the parser only; the run step below still
        // receives the original args.
        ArgumentParser argParser = new ArgumentParser(args != null ? args : new String[0]);

        if (soundEnabled && soundName != null && !soundName.isEmpty()) {
            runNowOrLater(plugin, player, soundDelayTicks, () -> {
                try {
                    // The sound is resolved when the task runs, not when execute is called; an
                    // unknown name logs a warning and plays nothing.
                    Sound sound = plugin.sound().resolve(soundName);
                    if (sound != null && player.isOnline()) {
                        player.playSound(player.getLocation(), sound, volume, pitch);
                    } else if (sound == null) {
                        DebugLogger.warn("Unknown sound: {0}", soundName);
                    }
                } catch (Exception e) {
                    DebugLogger.error("Failed to play sound: {0}", e, soundName);
                }
            });
        }

        if (messageEnabled && messageText != null && !messageText.isEmpty()) {
            runNowOrLater(plugin, player, messageDelayTicks, () -> {
                try {
                    // Placeholders are applied before argument tokens, so text that argParser
                    // inserts is not passed through PlaceholderService again here.
                    String msg = PlaceholderService.apply(player, messageText, ownerPlugin, commandLabel, fullCommand);
                    msg = argParser.replace(msg);
                    // If substitution leaves an empty string, nothing is sent.
                    if (!msg.isEmpty() && player.isOnline()) {
                        player.sendMessage(TextUtils.colorize(msg));
                    }
                } catch (Exception e) {
                    DebugLogger.error("Failed to send message", e);
                }
            });
        }

        if (actionbarEnabled && actionbarText != null && !actionbarText.isEmpty()) {
            runNowOrLater(plugin, player, actionbarDelayTicks, () -> {
                try {
                    String ab = PlaceholderService.apply(player, actionbarText, ownerPlugin, commandLabel, fullCommand);
                    ab = argParser.replace(ab);
                    if (!ab.isEmpty() && player.isOnline()) {
                        TextUtils.sendActionBar(player, ab);
                    }
                } catch (Exception e) {
                    DebugLogger.error("Failed to send action bar", e);
                }
            });
        }

        // Unlike the other text effects, the title is sent even when both texts are null or empty,
        // because nulls are turned into empty strings.
        if (titleEnabled) {
            runNowOrLater(plugin, player, titleDelayTicks, () -> {
                try {
                    String t = PlaceholderService.apply(player, title != null ? title : "", ownerPlugin, commandLabel, fullCommand);
                    t = argParser.replace(t);
                    String st = PlaceholderService.apply(player, subtitle != null ? subtitle : "", ownerPlugin, commandLabel, fullCommand);
                    st = argParser.replace(st);

                    if (player.isOnline()) {
                        TextUtils.sendTitle(player, t, st, fadeIn, stay, fadeOut);
                    }
                } catch (Exception e) {
                    DebugLogger.error("Failed to send title", e);
                }
            });
        }

        if (run != null) {
            runNowOrLater(plugin, player, runDelayTicks, () -> {
                try {
                    if (player.isOnline()) {
                        // Gets the original args, which may be null, rather than the parser built
                        // above.
                        run.execute(plugin, player, ownerPlugin, commandLabel, fullCommand, args);
                    }
                } catch (Exception e) {
                    DebugLogger.error("Failed to execute run commands", e);
                }
            });
        }
    }

    private void runNowOrLater(CmdFX plugin, Player player, long delayTicks, Runnable task) {
        // A zero delay runs the task synchronously inside execute; a positive delay schedules it
        // through TextUtils.runLater. Both paths recheck isOnline, so a player who leaves during
        // the delay gets nothing.
        if (delayTicks <= 0L) {
            if (player.isOnline()) task.run();
            return;
        }
        TextUtils.runLater(plugin, delayTicks, () -> {
            if (player.isOnline()) task.run();
        });
    }
}
