/*
 * Decides whether a player may trigger a rule by checking an optional permission, then the
 * player's current world against a blacklist and an optional whitelist. It also carries the
 * cooldown length that Rule enforces.
 */
package com.dorvito.cmdfx.model;

import java.util.Set;

import org.bukkit.entity.Player;

public final class Conditions {
    private final String permission;
    private final long cooldownMs;
    private final Set<String> whitelistWorlds;
    private final Set<String> blacklistWorlds;

    public Conditions(String permission, long cooldownMs, Set<String> whitelistWorlds, Set<String> blacklistWorlds) {
        this.permission = permission;
        this.cooldownMs = cooldownMs;
        this.whitelistWorlds = whitelistWorlds;
        this.blacklistWorlds = blacklistWorlds;
    }

    public boolean passes(Player player) {
        if (player == null) return false;

        if (permission != null && !permission.isEmpty()) {
            if (!player.hasPermission(permission)) return false;
        }

        String world = player.getWorld().getName();

        // The blacklist is checked first and wins over the whitelist. A null or empty whitelist
        // lets every world through.
        if (blacklistWorlds != null && blacklistWorlds.contains(world)) return false;
        if (whitelistWorlds != null && !whitelistWorlds.isEmpty() && !whitelistWorlds.contains(world)) return false;

        return true;
    }

    public long getCooldownMs() {
        return cooldownMs;
    }
}
