/*
 * Main Bukkit plugin class: it builds the plugin's services in a fixed order on enable, exposes
 * them through short getters, reloads them on request and unregisters custom commands on disable.
 * Startup saves the default config before anything reads it, and sets up the message manager and
 * debug logger before the first log call. It then creates the sound resolver, owner resolver and
 * config manager, loads custom commands, binds the /cmdfx executor and registers the command
 * listener. An exception at any step disables the plugin, leaving later fields null, which is why
 * reloadAll, onDisable and logStartup null-check them.
 */
package com.dorvito.cmdfx;

import com.dorvito.cmdfx.command.CmdFXCommand;
import com.dorvito.cmdfx.command.custom.CustomCommandRegistry;
import com.dorvito.cmdfx.config.ConfigManager;
import com.dorvito.cmdfx.listener.CommandListener;
import com.dorvito.cmdfx.resolver.CommandOwnerResolver;
import com.dorvito.cmdfx.sound.SoundResolver;
import com.dorvito.cmdfx.util.DebugLogger;
import com.dorvito.cmdfx.util.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CmdFX - main plugin class.
 */
public final class CmdFX extends JavaPlugin {

    /**
     * Services created in onEnable; each stays null if startup throws before its step runs.
     */
    private MessageManager messageManager;
    private ConfigManager configManager;
    private CommandOwnerResolver commandOwnerResolver;
    private SoundResolver soundResolver;
    private CustomCommandRegistry customCommandRegistry;

    /**
     * Computed once in onEnable from whether PlaceholderAPI is installed and enabled at that
     * moment; reloadAll never recomputes it.
     */
    private boolean placeholderApiHooked = false;

    @Override
    public void onEnable() {
        // Wall-clock start; the difference at the end is the enable time that logStartup prints.
        long startTime = System.currentTimeMillis();

        try {
            // 1. Save default config first
            saveDefaultConfig();
            
            // 2. Initialize message manager
            messageManager = new MessageManager(this);
            
            // 3. Initialize debug logger
            DebugLogger.init(this);
            
            DebugLogger.header("CmdFX Starting Up");
            DebugLogger.info("Initializing plugin version {0}", getDescription().getVersion());

            // 4. Check PlaceholderAPI
            Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
            // An installed but disabled PlaceholderAPI counts as not hooked.
            this.placeholderApiHooked = papi != null && papi.isEnabled();
            if (placeholderApiHooked) {
                DebugLogger.info("PlaceholderAPI detected and hooked");
            }

            // 5. Initialize core services
            DebugLogger.section("Initializing Core Services");
            
            DebugLogger.info("Creating sound resolver...");
            this.soundResolver = new SoundResolver();
            
            DebugLogger.info("Creating command owner resolver...");
            this.commandOwnerResolver = new CommandOwnerResolver(this);
            
            DebugLogger.info("Loading configuration...");
            this.configManager = new ConfigManager(this);

            // 6. Validate messages
            DebugLogger.info("Validating messages...");
            messageManager.validateMessages();

            // 7. Load custom commands
            DebugLogger.section("Loading Custom Commands");
            this.customCommandRegistry = new CustomCommandRegistry(this);
            // The registry loads and registers right after construction; onDisable and reloadAll
            // only act on it once this field is set.
            customCommandRegistry.loadAndRegister();

            // 8. Register commands
            DebugLogger.section("Registering Commands");
            // getCommand returns null when plugin.yml does not declare cmdfx; startup then logs
            // the problem and carries on without the executor instead of failing.
            PluginCommand cmd = getCommand("cmdfx");
            if (cmd != null) {
                cmd.setExecutor(new CmdFXCommand(this));
                DebugLogger.info("Registered /cmdfx command");
            } else {
                getLogger().severe("Command /cmdfx is missing from plugin.yml");
                DebugLogger.error("Failed to register /cmdfx command - not found in plugin.yml");
            }

            // 9. Register listeners
            DebugLogger.section("Registering Event Listeners");
            getServer().getPluginManager().registerEvents(new CommandListener(this), this);
            DebugLogger.info("Registered CommandListener");

            // 10. Log startup time
            logStartup(System.currentTimeMillis() - startTime);

        } catch (Exception e) {
            getLogger().severe("================================================");
            getLogger().severe("  FAILED TO ENABLE CMDFX!");
            getLogger().severe("  Error: " + e.getMessage());
            getLogger().severe("================================================");

            DebugLogger.error("Critical error during plugin startup", e);
            e.printStackTrace();
            // Disabling from inside onEnable can lead to onDisable running while some services are
            // still unset.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        try {
            DebugLogger.info("Shutting down CmdFX...");
            
            // Null when enable failed before the registry step.
            if (customCommandRegistry != null) {
                customCommandRegistry.unregisterAll();
            }
            getLogger().info("Disabled successfully.");
        } catch (Exception e) {
            getLogger().severe("Error during shutdown: " + e.getMessage());
            DebugLogger.error("Shutdown error", e);
        }
    }

    /**
     * Reload all plugin components
     * @throws RuntimeException if reload fails
     */
    public void reloadAll() {
        // The elapsed time below subtracts this from System.currentTimeMillis, so both must read
        // the same millisecond clock.
        long startTime = DebugLogger.startTimer();
        
        try {
            DebugLogger.header("Reloading CmdFX");
            
            // Bukkit's config is reread from disk before any manager is refreshed, so the managers
            // reloaded after it see the new file.
            reloadConfig();

            if (messageManager != null) {
                DebugLogger.info("Reloading message manager...");
                messageManager.reload();
                messageManager.validateMessages();
            }

            DebugLogger.reload();
            
            if (configManager != null) {
                DebugLogger.info("Reloading configuration manager...");
                configManager.reload();
            }

            if (commandOwnerResolver != null) {
                DebugLogger.info("Refreshing command owner resolver...");
                commandOwnerResolver.refresh();
            }

            if (customCommandRegistry != null) {
                DebugLogger.info("Reloading custom commands...");
                customCommandRegistry.reload();
            }

            long elapsed = System.currentTimeMillis() - startTime;
            getLogger().info("Reloaded successfully in " + elapsed + "ms");
            DebugLogger.logTime(startTime, "Full reload");
            
        } catch (Exception e) {
            getLogger().severe("Failed to reload CmdFX: " + e.getMessage());
            DebugLogger.error("Reload failed", e);
            // Steps after the failing one are skipped while earlier ones stay reloaded; the
            // wrapped exception lets callers such as the /cmdfx reload handler report the failure.
            throw new RuntimeException("Reload failed", e);
        }
    }

    // Getters
    public MessageManager messages() { return messageManager; }
    /**
     * Like the other getters, this returns null when startup failed before the service was
     * created.
     */
    public ConfigManager config() { return configManager; }
    public CommandOwnerResolver resolver() { return commandOwnerResolver; }
    public SoundResolver sound() { return soundResolver; }
    public CustomCommandRegistry customCommands() { return customCommandRegistry; }

    public boolean isPlaceholderApiHooked() { return placeholderApiHooked; }

    private void logStartup(long elapsedMs) {
        // Missing services count as zero so the summary still prints.
        int pluginRules = configManager != null ? configManager.getPluginRuleCount() : 0;
        int commandRules = configManager != null ? configManager.getCommandRuleCount() : 0;
        int customCmds = customCommandRegistry != null ? customCommandRegistry.getRegisteredCount() : 0;

        getLogger().info("Enabled successfully in \u001B[92m" + elapsedMs + "ms\u001B[0m.");
        getLogger().info("Loaded rules for: \u001B[96m" + pluginRules + "\u001B[0m plugins, \u001B[96m" + commandRules + "\u001B[0m commands");
        getLogger().info("Loaded \u001B[96m" + customCmds + "\u001B[0m custom commands");
    }
}
