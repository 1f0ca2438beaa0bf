/*
 * Settings for the delayed chat lines a custom command sends: an on/off flag, a tick delay clamped
 * to zero or more, and a read-only view of the lines, which is empty when null.
 */
package com.dorvito.cmdfx.custom;

import java.util.Collections;
import java.util.List;

public final class CustomCommandMessages {

    private final boolean enabled;
    private final long delayTicks;
    private final List<String> lines;

    public CustomCommandMessages(boolean enabled, long delayTicks, List<String> lines) {
        this.enabled = enabled;
        this.delayTicks = Math.max(0L, delayTicks);
        this.lines = (lines == null) ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    public boolean isEnabled() { return enabled; }

    public long getDelayTicks() { return delayTicks; }

    public List<String> getLines() { return lines; }
}
