package org.bukkit;

/**
 * Stand-in for the Bukkit API: a place in a world (the stand-in keeps no coordinates).
 */
public class Location {
    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
