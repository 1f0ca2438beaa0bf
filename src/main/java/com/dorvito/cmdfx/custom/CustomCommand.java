/*
 * Immutable settings for one configured command: the loader builds it from a YAML section, the
 * manager registers its name, aliases and permission, and the executor reads the rest on every
 * call. The constructor normalizes its input so readers never see null strings or negative
 * numbers.
 */
package com.dorvito.cmdfx.custom;

import java.util.Collections;
import java.util.Set;

public final class CustomCommand {

    private final String name;
    /**
     * Read-only view over the caller's set, not a copy, so later changes to that set still show
     * through; a null set becomes an empty set.
     */
    private final Set<String> aliases;
    private final String permission;
    private final String noPermissionMessage;
    private final boolean playerOnly;
    private final String consoleMessage;
    private final long cooldownMs;
    private final String cooldownMessage;
    private final String usage;
    private final int minArgs;
    private final boolean joinArgs;
    private final CustomCommandMessages messages;
    private final CustomCommandRun run;

    public CustomCommand(
            String name,
            Set<String> aliases,
            String permission,
            String noPermissionMessage,
            boolean playerOnly,
            String consoleMessage,
            long cooldownMs,
            String cooldownMessage,
            String usage,
            int minArgs,
            boolean joinArgs,
            CustomCommandMessages messages,
            CustomCommandRun run
    ) {
        // The name and permission are trimmed, while message texts keep their spacing as given; an
        // empty permission means the executor does no permission check.
        this.name = name == null ? "" : name.trim();
        this.aliases = aliases == null ? Collections.emptySet() : Collections.unmodifiableSet(aliases);
        this.permission = permission == null ? "" : permission.trim();
        this.noPermissionMessage = noPermissionMessage == null ? "" : noPermissionMessage;
        this.playerOnly = playerOnly;
        this.consoleMessage = consoleMessage == null ? "" : consoleMessage;
        // Negative cooldown or minimum-argument values become zero, which the executor treats as
        // no cooldown and no argument check; messages and run may stay null, meaning that action
        // is not performed.
        this.cooldownMs = Math.max(0L, cooldownMs);
        this.cooldownMessage = cooldownMessage == null ? "" : cooldownMessage;
        this.usage = usage == null ? "" : usage;
        this.minArgs = Math.max(0, minArgs);
        this.joinArgs = joinArgs;
        this.messages = messages;
        this.run = run;
    }

    public String getName() { return name; }

    public Set<String> getAliases() { return aliases; }

    public String getPermission() { return permission; }

    public String getNoPermissionMessage() { return noPermissionMessage; }

    public boolean isPlayerOnly() { return playerOnly; }

    public String getConsoleMessage() { return consoleMessage; }

    public long getCooldownMs() { return cooldownMs; }

    public String getCooldownMessage() { return cooldownMessage; }

    public String getUsage() { return usage; }

    public int getMinArgs() { return minArgs; }

    public boolean isJoinArgs() { return joinArgs; }

    public CustomCommandMessages getMessages() { return messages; }

    public CustomCommandRun getRun() { return run; }
}
