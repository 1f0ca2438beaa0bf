/*
 * Decides whether a player may trigger a rule by checking permission, then the world blacklist,
 * then the world whitelist, and in the two-argument form the argument count. It also stores the
 * cooldown length, but passes never reads it; Rule reads it and enforces it.
 */
package com.dorvito.cmdfx.rule;

import java.util.Set;

import org.bukkit.entity.Player;

public final class RuleConditions {
    private final String permission;
    private final long cooldownMs;
    private final Set<String> whitelistWorlds;
    private final Set<String> blacklistWorlds;
    private final ArgumentConditions argumentConditions;

    public RuleConditions(String permission, long cooldownMs,
                          Set<String> whitelistWorlds, Set<String> blacklistWorlds,
                          ArgumentConditions argumentConditions) {
        this.permission = permission;
        this.cooldownMs = cooldownMs;
        this.whitelistWorlds = whitelistWorlds;
        this.blacklistWorlds = blacklistWorlds;
        // A null argument rule becomes none(), so passes(Player, int) can call it without a null
        // check.
        this.argumentConditions = argumentConditions != null ? argumentConditions : ArgumentConditions.none();
    }

    public RuleConditions(String permission, long cooldownMs,
                          Set<String> whitelistWorlds, Set<String> blacklistWorlds) {
        this(permission, cooldownMs, whitelistWorlds, blacklistWorlds, ArgumentConditions.none());
    }

    public boolean passes(Player player) {
        if (player == null) return false;

        // A null or empty permission means no permission is needed.
        if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) {
            return false;
        }

        String world = player.getWorld().getName();

        // The blacklist is checked before the whitelist, so a world listed in both is rejected.
        // Names are matched exactly as they are stored in the sets.
        if (blacklistWorlds != null && blacklistWorlds.contains(world)) {
            return false;
        }

        // A null or empty whitelist allows every world that is not blacklisted.
        if (whitelistWorlds != null && !whitelistWorlds.isEmpty() && !whitelistWorlds.contains(world)) {
            return false;
        }

        return true;
    }

    public boolean passes(Player player, int argCount) {
        if (!passes(player)) return false;
        return argumentConditions.passes(argCount);
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public ArgumentConditions getArgumentConditions() {
        return argumentConditions;
    }
}
