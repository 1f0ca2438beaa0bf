package com.dorvito.cmdfx.sound;

import org.bukkit.Sound;

/**
 * Turns a configured sound name into its Sound.
 */
public final class SoundResolver {

    /**
     * Case and surrounding spaces are ignored. A blank or unknown name gives null.
     */
    public Sound resolve(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        try {
            return Sound.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
