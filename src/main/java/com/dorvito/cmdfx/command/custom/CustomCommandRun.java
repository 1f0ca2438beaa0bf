/*
 * Immutable holder for a custom command's optional run action: an enabled flag, a non-negative
 * delay in ticks, and the console and player command lists.
 */
package com.dorvito.cmdfx.command.custom;

import java.util.Collections;
import java.util.List;

/**
 * Optional "run" action for a custom command.
 */
public final class CustomCommandRun {

    private final boolean enabled;
    private final long delayTicks;
    private final List<String> consoleCommands;
    private final List<String> playerCommands;

    public CustomCommandRun(boolean enabled, long delayTicks, List<String> consoleCommands, List<String> playerCommands) {
        this.enabled = enabled;
        // Negative delays are clamped, so -5 becomes 0.
        this.delayTicks = Math.max(0L, delayTicks);
        // Null lists become empty lists, so the getters never return null; non-null lists are
        // wrapped as read-only views rather than copied.
        this.consoleCommands = consoleCommands == null ? Collections.emptyList() : Collections.unmodifiableList(consoleCommands);
        this.playerCommands = playerCommands == null ? Collections.emptyList() : Collections.unmodifiableList(playerCommands);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getDelayTicks() {
        return delayTicks;
    }

    public List<String> getConsoleCommands() {
        return consoleCommands;
    }

    public List<String> getPlayerCommands() {
        return playerCommands;
    }
}
