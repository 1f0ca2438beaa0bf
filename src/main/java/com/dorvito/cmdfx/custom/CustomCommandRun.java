/*
 * Settings for the delayed commands a custom command runs: an on/off flag, a tick delay clamped to
 * zero or more, and read-only views of the console and player command lists, which the executor
 * runs with the player commands first.
 */
package com.dorvito.cmdfx.custom;

import java.util.Collections;
import java.util.List;

public final class CustomCommandRun {

    private final boolean enabled;
    private final long delayTicks;
    private final List<String> consoleCommands;
    private final List<String> playerCommands;

    public CustomCommandRun(boolean enabled, long delayTicks, List<String> consoleCommands, List<String> playerCommands) {
        this.enabled = enabled;
        this.delayTicks = Math.max(0L, delayTicks);
        // Null lists become empty lists, so the executor can loop over them without null checks.
        this.consoleCommands = (consoleCommands == null) ? Collections.emptyList() : Collections.unmodifiableList(consoleCommands);
        this.playerCommands = (playerCommands == null) ? Collections.emptyList() : Collections.unmodifiableList(playerCommands);
    }

    public boolean isEnabled() { return enabled; }

    public long getDelayTicks() { return delayTicks; }

    public List<String> getConsoleCommands() { return consoleCommands; }

    public List<String> getPlayerCommands() { return playerCommands; }
}
