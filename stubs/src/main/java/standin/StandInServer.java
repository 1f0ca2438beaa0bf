package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in game server, not the real one: it loads plugin jars as a server does, has one player
 * online and takes typed lines (see README). It prints what the player and the console receive,
 * every command dispatched and the plugins' log lines, each with its tick.
 */
public final class StandInServer implements Server {
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final File root;
    private final Consumer<String> out;
    private final StandInPlayer player = new StandInPlayer();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(String message) { print("console: " + message); }

        // The console holds every permission here, while a server's console, like an op, still
        // lacks permissions whose default is false.
        @Override
        public boolean hasPermission(String name) { return true; }
    };

    /** A server whose plugins keep their data under root/plugins; every line it prints goes to out. */
    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Arguments: [--papi] [--plugin Name=cmd,cmd...]... plugin.jar...; typed lines come on standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--papi")) {
                server.addPlugin("PlaceholderAPI");
            } else if (args[i].equals("--plugin")) {
                server.addPlugin(args[++i]);
            } else {
                jars.add(new File(args[i]));
            }
        }
        for (File jar : jars) {
            server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.type(line);
        }
        server.stop();
    }

    private void print(String line) {
        out.accept("[tick " + scheduler.getCurrentTick() + "] " + line);
    }

    /** Installs a plugin given as "Name=cmd,cmd..." that owns those commands; running one prints that it ran. */
    public void addPlugin(String spec) {
        String[] parts = spec.split("=", 2);
        String name = parts[0];
        String[] commands = parts.length > 1 ? parts[1].split(",") : new String[0];
        Plugin plugin = new Plugin() {
            @Override
            public String getName() { return name; }

            @Override
            public boolean isEnabled() { return true; }
        };
        pluginManager.addPlugin(plugin);
        for (String command : commands) {
            register(plugin, command.trim(), (sender, cmd, label, args) -> {
                print(name + " ran /" + String.join(" ", label, String.join(" ", args)).trim());
                return true;
            });
        }
    }

    private void register(Plugin plugin, String name, CommandExecutor executor) {
        PluginCommand command = new PluginCommand(name, plugin) {};
        command.setExecutor(executor);
        commandMap.register(plugin.getName(), command);
    }

    /** Loads the plugin whose plugin.yml the class loader holds, registers its commands and enables it. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        String name = description.getName();
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        // Only the level and raw message are printed: record parameters and attached exceptions
        // are dropped, where a server console fills in parameters and prints stack traces.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        plugin.init(this, description, new File(root, "plugins/" + name), logger);
        pluginManager.addPlugin(plugin);
        for (String command : description.getCommands().keySet()) {
            register(plugin, command, null);
        }
        plugin.setEnabled(true);
        scheduler.runPendingTasks();
        return plugin;
    }

    /** Takes one typed line (see README), then runs the due tasks until none is left. */
    public void type(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "console" -> dispatchCommand(console, rest);
            case "op" -> player.op = true;
            case "deop" -> player.op = false;
            case "perm" -> player.permissions.add(rest);
            case "unperm" -> player.permissions.remove(rest);
            case "world" -> player.world = rest;
            default -> {
                if (words[0].startsWith("/")) {
                    PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.trim());
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        player.performCommand(event.getMessage().substring(1));
                    }
                } else if (!words[0].isEmpty()) {
                    print("unknown input: " + line);
                }
            }
        }
        // Due tasks run before the next line is read, so scheduled effects print right after the
        // line that caused them.
        scheduler.runPendingTasks();
    }

    /** Disables the plugins, the last loaded first. */
    public void stop() {
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public Player getPlayer(UUID id) { return player.getUniqueId().equals(id) ? player : null; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    /** The stand-in keeps no help topics. */
    @Override
    public HelpMap getHelpMap() { return topic -> null; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print(sender.getName() + " dispatches /" + commandLine);
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** The one player online: Steve, in the world "world" until moved. */
    private final class StandInPlayer implements Player {
        private final UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());
        private final Set<String> permissions = new HashSet<>();
        private boolean op;
        private String world = "world";

        @Override
        public String getName() { return "Steve"; }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public World getWorld() {
            String name = world;
            return () -> name;
        }

        @Override
        public Location getLocation() { return new Location(getWorld()); }

        @Override
        public boolean isOnline() { return true; }

        /**
         * Op grants every permission here; on a Bukkit server an op lacks permissions whose
         * default is false, and a permission not in the set follows its declared default instead
         * of being denied.
         */
        @Override
        public boolean hasPermission(String name) { return op || permissions.contains(name); }

        @Override
        public void sendMessage(String message) { print("chat: " + message); }

        @Override
        public boolean performCommand(String command) { return dispatchCommand(this, command); }

        @Override
        public void playSound(Location location, Sound sound, float volume, float pitch) {
            print("sound: " + sound + " in " + location.getWorld().getName() + ", volume " + volume + ", pitch " + pitch);
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            print("title: " + title + " / " + subtitle + " (fade in " + fadeIn + ", stay " + stay + ", fade out " + fadeOut + ")");
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(ChatMessageType position, BaseComponent component) {
                    print((position == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ") + component.toPlainText());
                }
            };
        }
    }
}
