package com.dorvito.cmdfx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts CmdFX in the stand-in server as its main does, with the data folder in a temporary folder.
 */
abstract class PluginTest {
    /** Settings for tests that type the same command more than once. */
    static final String NO_THROTTLE = "settings:\n  action-throttle-ms: 0\n";

    @TempDir
    Path root;
    final List<String> out = new ArrayList<>();
    StandInServer server;
    CmdFX plugin;

    /** Writes a file of the plugin's data folder, as a server owner does. */
    void write(String name, String text) throws Exception {
        Path file = root.resolve("plugins/CmdFX/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Starts the server with CmdFX; each other plugin is given as "Name=cmd,cmd". */
    void start(String... plugins) throws Exception {
        out.clear();
        server = new StandInServer(root.toFile(), out::add);
        for (String other : plugins) {
            server.addPlugin(other);
        }
        plugin = (CmdFX) server.enable(getClass().getClassLoader());
    }

    /** Types a line and gives what the server printed, without colours. */
    String type(String line) {
        out.clear();
        server.type(line);
        return ChatColor.stripColor(String.join("\n", out));
    }
}
