/*
 * Holds a rule's configured effects (sound, chat message, action bar, title and a RuleRun of
 * commands) and fires each enabled one for a player. Every effect is queued separately with its
 * own tick delay through runNowOrLater, so the delays decide the order in which they arrive. Each
 * effect checks that the player is still online at the moment it runs. Text goes through
 * Placeholders and then TextUtils.colorize just before it is sent.
 */
package com.dorvito.cmdfx.model;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.util.Placeholders;
import com.dorvito.cmdfx.util.TextUtils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class RuleActions {

    private final boolean soundEnabled;
    private final String soundName;
    private final float volume;
    private final float pitch;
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
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;
    private final long titleDelayTicks;

    private final RuleRun run;
    private final long runDelayTicks;

    public RuleActions(
            boolean soundEnabled,
            String soundName,
            float volume,
            float pitch,
            long soundDelayTicks,

            boolean messageEnabled,
            String messageText,
            long messageDelayTicks,

            boolean actionbarEnabled,
            String actionbarText,
            long actionbarDelayTicks,

            boolean titleEnabled,
            String title,
            String subtitle,
            int fadeIn,
            int stay,
            int fadeOut,
            long titleDelayTicks,

            RuleRun run,
            long runDelayTicks
    ) {
        this.soundEnabled = soundEnabled;
        this.soundName = soundName;
        this.volume = volume;
        this.pitch = pitch;
        // Negative delays are clamped to zero, so runNowOrLater treats them as immediate.
        this.soundDelayTicks = Math.max(0L, soundDelayTicks);

        this.messageEnabled = messageEnabled;
        this.messageText = messageText;
        this.messageDelayTicks = Math.max(0L, messageDelayTicks);

        this.actionbarEnabled = actionbarEnabled;
        this.actionbarText = actionbarText;
        this.actionbarDelayTicks = Math.max(0L, actionbarDelayTicks);

        this.titleEnabled = titleEnabled;
        this.title = title;
        this.subtitle = subtitle;
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
        this.titleDelayTicks = Math.max(0L, titleDelayTicks);

        this.run = run;
        this.runDelayTicks = Math.max(0L, runDelayTicks);
    }

    /**
     * Does nothing when plugin or player is null. Otherwise it queues each enabled effect in this
     * order: sound, message, action bar, title, commands.
     */
    public void execute(CmdFX plugin, Player player, String ownerPlugin, String commandLabel, String fullCommand) {
        if (plugin == null || player == null) return;

        if (soundEnabled) {
            runNowOrLater(plugin, player, soundDelayTicks, () -> {
                // The sound name is resolved when the task runs, not at construction. If resolve
                // returns null, nothing is played.
                Sound sound = plugin.sound().resolve(soundName);
                if (sound == null) return;
                player.playSound(player.getLocation(), sound, volume, pitch);
            });
        }

        // An empty template is skipped up front. The result is checked again after expansion,
        // since a template made only of placeholders can expand to an empty string.
        if (messageEnabled && messageText != null && !messageText.isEmpty()) {
            runNowOrLater(plugin, player, messageDelayTicks, () -> {
                String msg = Placeholders.apply(player, messageText, ownerPlugin, commandLabel, fullCommand);
                if (msg.isEmpty()) return;
                player.sendMessage(TextUtils.colorize(msg));
            });
        }

        if (actionbarEnabled && actionbarText != null && !actionbarText.isEmpty()) {
            runNowOrLater(plugin, player, actionbarDelayTicks, () -> {
                String ab = Placeholders.apply(player, actionbarText, ownerPlugin, commandLabel, fullCommand);
                if (ab.isEmpty()) return;
                TextUtils.sendActionBar(player, TextUtils.colorize(ab));
            });
        }

        // Unlike the message and action bar, the title is sent even when both the title and
        // subtitle expand to empty. A null title or subtitle is treated as an empty string.
        if (titleEnabled) {
            runNowOrLater(plugin, player, titleDelayTicks, () -> {
                String t = Placeholders.apply(player, title == null ? "" : title, ownerPlugin, commandLabel, fullCommand);
                String st = Placeholders.apply(player, subtitle == null ? "" : subtitle, ownerPlugin, commandLabel, fullCommand);
                TextUtils.sendTitle(player, TextUtils.colorize(t), TextUtils.colorize(st), fadeIn, stay, fadeOut);
            });
        }

        // Commands go through the same delay and online check, and RuleRun checks online status
        // again itself.
        if (run != null) {
            runNowOrLater(plugin, player, runDelayTicks, () -> run.execute(plugin, player, ownerPlugin, commandLabel, fullCommand));
        }
    }

    /**
     * With a delay of zero, the task runs synchronously inside execute. Otherwise
     * TextUtils.runLater receives a wrapper that repeats the online check after the delay, since
     * the player may have logged off in the meantime.
     */
    private void runNowOrLater(CmdFX plugin, Player player, long delayTicks, Runnable task) {
        if (delayTicks <= 0L) {
            if (player.isOnline()) task.run();
            return;
        }

        TextUtils.runLater(plugin, delayTicks, () -> {
            if (player.isOnline()) task.run();
        });
    }
}
