package com.dorvito.cmdfx.listener;

import com.dorvito.cmdfx.CmdFX;
import com.dorvito.cmdfx.resolver.ResolvedOwner;
import com.dorvito.cmdfx.rule.Rule;
import com.dorvito.cmdfx.util.DebugLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Main event listener for player command execution.
 */
public final class CommandListener implements Listener {

    /**
     * Pairs the matched rule with a type string; this listener reads only the rule field.
     */
    public static final class RuleMatch {
        public final Rule rule;
        public final String type;

        public RuleMatch(Rule rule, String type) {
            this.rule = rule;
            this.type = type;
        }
    }

    private final CmdFX plugin;
    
    // Duplicate command prevention - tracks last command per player with timestamp
    private final Map<UUID, State> states;
    
    // Cached action mode - refreshed periodically to avoid repeated config reads
    private volatile String cachedActionMode = "always";
    /**
     * Zero forces a config read on the first call to getCachedActionMode.
     */
    private volatile long lastModeCheck = 0L;
    private static final long MODE_CACHE_MS = 30_000L; // Refresh every 30 seconds

    public CommandListener(CmdFX plugin) {
        this.plugin = plugin;
        this.states = new ConcurrentHashMap<>(128);
    }

    /**
     * Main command event handler.
     * 
     * Workflow:
     * 1. Extract and validate command label
     * 2. Check global command exclusions
     * 3. Prevent immediate duplicates
     * 4. Resolve command owner (which plugin owns it) and check plugin/command exclusions
     * 5. Handle action mode (always/success/failure)
     * 6. Execute matching rule
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Defensive null checks
        if (plugin == null) return;
        
        Player player = event.getPlayer();
        if (player == null) return;

        // Validate command message
        String msg = event.getMessage();
        // Rejects null, a lone "/" and anything not starting with a slash.
        if (msg == null || msg.length() < 2 || msg.charAt(0) != '/') return;

        // Extract command (without leading slash)
        String raw = msg.substring(1).trim();
        if (raw.isEmpty()) return;

        // Extract command label (first word, without plugin prefix)
        String label = extractLabel(raw);
        if (label == null || label.isEmpty()) return;

        // Check if command is globally ignored
        if (plugin.config() == null || plugin.config().isIgnored(label)) {
            // Every exit path calls the cleanup, so the states map is size-checked even for
            // commands that stop early.
            cleanupOldStatesIfNeeded();
            return;
        }

        // Prevent immediate duplicate execution
        if (isDuplicate(player, label)) {
            // Only the label is compared, so "/tp a" then "/tp b" inside the window is blocked.
            // Namespaced and plain forms share one label.
            DebugLogger.debug("Duplicate command blocked: {0} by {1}", label, player.getName());
            cleanupOldStatesIfNeeded();
            return;
        }

        // Resolve which plugin owns this command
        if (plugin.resolver() == null) {
            cleanupOldStatesIfNeeded();
            return;
        }
        
        // The label is already lowercased with any namespace stripped. Unless nothing followed the
        // colon, resolve's namespace check finds no ':' here.
        ResolvedOwner owner = plugin.resolver().resolve(label);
        String ownerPlugin = owner != null ? owner.getPluginName() : null;

        // Check if owner plugin is ignored (handles namespaced commands)
        if (ownerPlugin != null && plugin.config().isPluginIgnored(ownerPlugin)) {
            DebugLogger.debug("Plugin ignored: {0}", ownerPlugin);
            cleanupOldStatesIfNeeded();
            return;
        }

        // Reconstruct full command for exact matching
        String fullCommand = "/" + raw;

        // Check if this command should be processed based on exclusions
        if (!plugin.config().shouldProcessCommand(ownerPlugin, fullCommand)) {
            cleanupOldStatesIfNeeded();
            return;
        }

        // Find matching rule
        RuleMatch match = plugin.config().match(ownerPlugin, label);
        // The throttle state recorded by isDuplicate stays in place even when no rule matches.
        if (match == null || match.rule == null) {
            cleanupOldStatesIfNeeded();
            return;
        }

        // Extract command arguments
        String[] args = extractArguments(raw);

        // Check command success/failure status
        boolean commandCancelled = event.isCancelled();
        boolean commandExists = plugin.resolver().exists(label);
        boolean commandRegistered = isCommandRegisteredSafe(label);
        // The handler runs at MONITOR with ignoreCancelled=false, so cancellation by any other
        // handler is seen here and counts as failure.
        boolean commandFailed = commandCancelled || !commandExists || !commandRegistered;

        // Check action execution mode (cached to avoid repeated config reads)
        String actionMode = getCachedActionMode();
        // Unknown mode strings fall back to "always". A changed mode can take up to 30 seconds to
        // apply.
        boolean shouldRun = shouldRunActions(actionMode, commandFailed);

        if (!shouldRun) {
            DebugLogger.debug("Skipping actions for {0}: mode={1}, failed={2}", 
                             label, actionMode, commandFailed);
            cleanupOldStatesIfNeeded();
            return;
        }

        // Execute the rule on main thread
        Rule rule = match.rule;
        final UUID playerId = player.getUniqueId(); // Store UUID for safe reference
        // runTask queues the work for a later tick on the main thread, so actions run after this
        // event returns. The UUID is captured instead of the Player, so a logout in between is
        // detected.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Re-fetch player on main thread to ensure they're still online
            Player onlinePlayer = Bukkit.getPlayer(playerId);
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                DebugLogger.debug("Player {0} went offline, skipping actions", playerId);
                return;
            }
            
            // Catching here keeps a failing rule from escaping into the scheduler. The error goes
            // to the debug log and also as severe.
            try {
                DebugLogger.debug("Executing actions for: {0}", label);
                rule.execute(plugin, onlinePlayer, ownerPlugin, label, fullCommand, args);
            } catch (Exception e) {
                DebugLogger.error("Error executing actions for command {0}", e, label);
                plugin.getLogger().severe("Error executing command actions: " + e.getMessage());
            }
        });

        // Periodic cleanup of old command state entries to prevent memory leak
        cleanupOldStatesIfNeeded();
    }

    /**
     * Gets the cached action mode, refreshing if expired.
     * Reduces repeated config reads.
     */
    private String getCachedActionMode() {
        long now = System.currentTimeMillis();
        // The comparison is strict, so a value read at 0 is reread once 30 001 ms have passed.
        if ((now - lastModeCheck) > MODE_CACHE_MS) {
            cachedActionMode = plugin.getConfig()
                    .getString("global.run-actions-on", "always")
                    .toLowerCase();
            lastModeCheck = now;
            DebugLogger.debug("Refreshed action mode cache: {0}", cachedActionMode);
        }
        return cachedActionMode;
    }

    /**
     * Determines if actions should run based on mode and command success/failure.
     * Modes: "always" (default), "success" (only on success), "failure" (only on failure)
     */
    private boolean shouldRunActions(String mode, boolean commandFailed) {
        // Input is lowercased by getCachedActionMode, so "Success" in config matches.
        switch (mode) {
            case "success":
                return !commandFailed;
            case "failure":
                return commandFailed;
            case "always":
            default:
                return true;
        }
    }

    /**
     * Checks if a command is registered with Bukkit.
     * Always treats the command as registered (fails open to avoid false negatives).
     */
    private boolean isCommandRegisteredSafe(String label) {
        try {
            if (plugin.getServer().getPluginCommand(label) != null) {
                return true;
            }
            if (plugin.getServer().getHelpMap().getHelpTopic(label) == null) {
                return true;
            }
            return true;
        } catch (Exception e) {
            // If we can't check, assume it's registered (avoid false negatives)
            DebugLogger.debug("Could not check if command registered: {0}", label);
            return true;
        }
    }

    /**
     * Extracts command label (first word) from raw command.
     * Removes namespace prefix if present (e.g., "plugin:command" -> "command").
     */
    private String extractLabel(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        
        // Extract first word (before space)
        int space = raw.indexOf(' ');
        String label = (space == -1) ? raw : raw.substring(0, space);
        label = label.trim();
        
        if (label.isEmpty()) return null;
        
        // Remove namespace prefix if present
        int colon = label.indexOf(':');
        // A trailing colon with nothing after it, e.g. "plugin:", keeps the whole token as the
        // label.
        if (colon != -1 && (colon + 1) < label.length()) {
            String possible = label.substring(colon + 1).trim();
            if (!possible.isEmpty()) {
                label = possible;
            }
        }
        
        // Lowercasing makes "/HeLP" and "/help" share one label for the duplicate check.
        return label.toLowerCase();
    }

    /**
     * Extracts command arguments (all words after the command label).
     * Returns empty array if no arguments.
     */
    private String[] extractArguments(String raw) {
        if (raw == null || raw.isEmpty()) return new String[0];
        
        // Find first space
        int space = raw.indexOf(' ');
        if (space == -1) return new String[0]; // No arguments
        
        // Split remaining parts on whitespace
        String argsString = raw.substring(space + 1).trim();
        if (argsString.isEmpty()) return new String[0];
        
        // Splitting the trimmed remainder on whitespace runs drops empty tokens: "give  Steve   5"
        // gives ["Steve", "5"]. Argument case is kept.
        return argsString.split("\\s+");
    }

    /**
     * Checks if this would be a duplicate command (same command within throttle window).
     * Prevents accidental double-execution.
     */
    private boolean isDuplicate(Player player, String label) {
        // Read from config on every call, unlike the action mode. Zero or a negative value turns
        // throttling off.
        long throttleMs = plugin.getConfig().getLong("settings.action-throttle-ms", 100L);
        if (throttleMs <= 0) return false; // Throttling disabled
        
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Get or create state for this player
        State state = states.get(id);
        if (state != null) {
            // Check if same command within throttle window
            if (label.equals(state.lastCommand) && 
                (now - state.lastTime) < throttleMs) {
                // A blocked repeat does not update lastTime, so the window counts from the last
                // accepted command.
                return true;
            }
            // Update state
            state.lastCommand = label;
            state.lastTime = now;
            return false;
        }
        
        // First command for this player
        states.put(id, new State(label, now));
        return false;
    }

    /**
     * Cleans up old command states.
     * Removes entries that haven't been used in 5 minutes.
     * 
     * Called after each command, but only actually cleans up once the map holds 200 or more entries.
     */
    private void cleanupOldStatesIfNeeded() {
        // Only cleanup if the map is getting large (>= 200 entries)
        if (states.size() < 200) return;
        
        // Entries idle over 300 000 ms are dropped. With fewer than 200 players tracked, idle
        // entries are kept.
        long now = System.currentTimeMillis();
        long maxAge = 300_000L; // 5 minutes
        int removed = 0;
        
        Iterator<Map.Entry<UUID, State>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            State state = entry.getValue();
            
            // Remove if state is null or too old
            if (state == null || (now - state.lastTime) > maxAge) {
                // ConcurrentHashMap iterators allow removal and concurrent updates during this
                // loop.
                it.remove();
                removed++;
            }
        }
        
        if (removed > 0) {
            DebugLogger.debug("Cleaned up {0} old command states", removed);
        }
    }

    /**
     * State for tracking duplicate command prevention.
     */
    private static final class State {
        /**
         * Volatile because isDuplicate rewrites these fields in place without locking.
         */
        volatile String lastCommand;
        volatile long lastTime;

        State(String lastCommand, long lastTime) {
            this.lastCommand = lastCommand;
            this.lastTime = lastTime;
        }
    }
}
