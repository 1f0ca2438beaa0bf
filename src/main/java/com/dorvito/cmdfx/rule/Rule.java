/*
 * Pairs a rule's conditions with its actions and keeps a per-player cooldown. canRun checks the
 * conditions first, then the cooldown, and a passing check under an active cooldown records the
 * current time. execute and run both go through canRun before any action fires, so each invocation
 * both tests and stamps the cooldown.
 */
package com.dorvito.cmdfx.rule;

import com.dorvito.cmdfx.CmdFX;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class Rule {
    private final RuleActions actions;
    private final RuleConditions ruleConditions;
    /**
     * Player UUID to the epoch-millisecond time of the last passing canRun under a cooldown; this
     * class only adds or overwrites entries, never removes them.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public Rule(RuleActions actions, RuleConditions ruleConditions) {
        this.actions = actions;
        this.ruleConditions = ruleConditions;
    }

    public boolean canRun(Player player, int argCount) {
        if (player == null) return false;

        if (ruleConditions != null && !ruleConditions.passes(player, argCount)) {
            return false;
        }

        // With null conditions or a cooldown of zero or less, no time is recorded and the check
        // passes here.
        long cooldown = ruleConditions != null ? ruleConditions.getCooldownMs() : 0;
        if (cooldown <= 0) return true;

        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long last = cooldowns.get(id);

        // Example: with a 3000 ms cooldown and a last run at 10000, a call at 12500 fails because
        // 2500 < 3000, and a call at 13000 passes and stores 13000. A failed call leaves the
        // stored time unchanged.
        if (last != null && (now - last) < cooldown) {
            return false;
        }

        // Stamping happens inside canRun itself, so calling it only to test eligibility also
        // starts the cooldown.
        cooldowns.put(id, now);
        return true;
    }

    public boolean canRun(Player player) {
        // Uses a count of 0, so an exact or minimum argument condition above zero rejects this
        // call.
        return canRun(player, 0);
    }

    public void execute(CmdFX plugin, Player player,
                        String ownerPlugin,
                        String commandLabel,
                        String fullCommand,
                        String[] args) {
        if (!canRun(player, args != null ? args.length : 0)) return;
        if (actions != null) {
            actions.execute(plugin, player, ownerPlugin, commandLabel, fullCommand, args);
        }
    }

    public void run(CmdFX plugin, Player player,
                    String ownerPlugin,
                    String commandLabel,
                    String fullCommand,
                    String[] args) {
        execute(plugin, player, ownerPlugin, commandLabel, fullCommand, args);
    }
}
