/*
 * Immutable holder for a custom command's message action: an enabled flag, a non-negative delay in
 * ticks, and the lines to send.
 */
package com.dorvito.cmdfx.command.custom;

import java.util.Collections;
import java.util.List;

public final class CustomMessageAction {

    private final boolean enabled;
    private final long delayTicks;
    private final List<String> lines;

    public CustomMessageAction(boolean enabled, long delayTicks, List<String> lines) {
        this.enabled = enabled;
        // Negative delays clamp to zero, and a null list becomes an empty one, so getLines never
        // returns null.
        this.delayTicks = Math.max(0L, delayTicks);
        this.lines = lines == null ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getDelayTicks() {
        return delayTicks;
    }

    public List<String> getLines() {
        return lines;
    }
}
