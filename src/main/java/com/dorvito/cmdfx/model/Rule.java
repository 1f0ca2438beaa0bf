/*
 * Pairs a rule's actions with its conditions and enforces a cooldown for each player. execute
 * calls canRun first and only then hands off to RuleActions, and run simply calls execute.
 */
package com.dorvito.cmdfx.model;

import com.dorvito.cmdfx.CmdFX;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class Rule {
    private final RuleActions actions;
    private final Conditions conditions;
    /**
     * Holds the time of each player's last allowed run in epoch milliseconds, keyed by UUID;
     * nothing in this class removes entries.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public Rule(RuleActions actions, Conditions conditions) {
        this.actions = actions;
        this.conditions = conditions;
    }

    public boolean canRun(Player player) {
        if (player == null) return false;

        if (conditions != null && !conditions.passes(player)) return false;

        long cooldown = conditions != null ? conditions.getCooldownMs() : 0L;
        if (cooldown <= 0L) return true;

        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long last = cooldowns.get(id);

        // With a 3000 ms cooldown and a last run at 10000, a call at 12000 is refused and leaves
        // the stamp alone. A call at 13000 passes and restamps, so refused attempts do not extend
        // the wait.
        if (last != null && now - last < cooldown) return false;

        cooldowns.put(id, now);
        return true;
    }

    public void execute(CmdFX plugin, Player player, String ownerPlugin, String commandLabel, String fullCommand) {
        if (!canRun(player)) return;

        if (actions != null) actions.execute(plugin, player, ownerPlugin, commandLabel, fullCommand);
    }

    public void run(CmdFX plugin, Player player, String ownerPlugin, String commandLabel, String fullCommand) {
        execute(plugin, player, ownerPlugin, commandLabel, fullCommand);
    }
}
