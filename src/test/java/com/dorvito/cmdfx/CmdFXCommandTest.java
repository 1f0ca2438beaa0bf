/*
 * Drives the plugin through the test server and checks several things: start-up and shutdown
 * output, the /cmdfx subcommands, reloading an edited config, the paged sound list and debug
 * logging. Each test calls start(), which clears out, builds a fresh server in the temporary root
 * and enables the plugin. After that, type() clears out again and returns only what that one line
 * printed. Lines typed without a slash, such as op and perm, change the test player before a
 * command is typed.
 */
package com.dorvito.cmdfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 4 and 13: start and stop, /cmdfx, reload, sounds, debug mode. */
class CmdFXCommandTest extends PluginTest {

    @Test
    void startWritesTheFilesRegistersTheCommandsAndStopRemovesTheCustomOnes() throws Exception {
        start();
        // The start-up log is read straight from out rather than through type(), so its ANSI
        // colour escapes such as ESC[32m are stripped here by hand.
        String log = String.join("\n", out).replaceAll("\u001B\\[\\d+m", "");
        assertTrue(Files.exists(root.resolve("plugins/CmdFX/config.yml")));
        assertTrue(Files.exists(root.resolve("plugins/CmdFX/custom_cmds.yml")));
        // No files were written before start, so these counts come from the config.yml the plugin
        // creates itself; changing its defaults changes these expected numbers.
        assertTrue(log.contains("Loaded rules for: 1 plugins, 6 commands"), log);
        assertTrue(log.contains("Loaded 1 custom commands"), log);
        assertFalse(log.contains("[Debug]"), log);
        assertTrue(type("/cmdfx").contains("[CmdFX] Usage: /cmdfx <reload|sounds|help>"));
        // /report comes from the created custom_cmds.yml, and typed without arguments it answers
        // with its usage line.
        assertTrue(type("/report").contains("chat: [CmdFX] Usage: /report <player> <reason>"));

        // After stop the same /report is unknown, which shows the custom commands were taken off
        // the server.
        server.stop();
        assertTrue(type("/report").contains("chat: Unknown command"));
    }

    @Test
    void cmdfxGivesUsageHelpAndUnknownSubcommand() throws Exception {
        start();
        assertTrue(type("/cmdfx").contains("chat: [CmdFX] Usage: /cmdfx <reload|sounds|help>"));
        assertTrue(type("/cmdfx nope").contains("chat: [CmdFX] Unknown subcommand. Use /cmdfx help"));
        // The "[tick n] " prefixes are removed so the four help lines can be matched as one text
        // block.
        assertTrue(type("/cmdfx help").replaceAll("\\[tick \\d+] ", "").contains("""
                chat: [CmdFX] Available commands:
                chat: [CmdFX] /cmdfx reload - Reload configuration
                chat: [CmdFX] /cmdfx sounds [search] - List available sounds
                chat: [CmdFX] /cmdfx help - Show this help message"""));
    }

    @Test
    void reloadReadsTheEditedConfigOnlyWithPermission() throws Exception {
        start();
        // The test player is not op yet, so reload is refused; the file edit below is read only on
        // the later reload.
        assertTrue(type("/cmdfx reload").contains("chat: [CmdFX] You don't have permission."));
        Path config = root.resolve("plugins/CmdFX/config.yml");
        // The replace targets must match the created file's text exactly, otherwise nothing
        // changes and the reload check fails.
        Files.writeString(config, Files.readString(config)
                .replace("prefix: \"&a[CmdFX]\"", "prefix: \"&b[Fx]\"")
                .replace("sound: UI_BUTTON_CLICK", "sound: UI_TOAST_IN"));
        type("op");

        // The colour-stripped prefix "[Fx]" shows that the file was read again.
        assertTrue(type("/cmdfx reload").contains("chat: [Fx] Reloaded successfully in "));
        // An unknown command still gets the global default sound, which is now the edited
        // UI_TOAST_IN.
        assertTrue(type("/nothing").contains("sound: UI_TOAST_IN"));
    }

    @Test
    void soundsListsFiftyAPageAndSearches() throws Exception {
        start();
        type("perm cmdfx.sounds");
        String first = type("/cmdfx sounds");
        // Splitting with limit -1 gives one more part than there are matches, hence the minus 1;
        // each page lists 50 entries.
        assertEquals(50, first.split("\\[CmdFX] - ", -1).length - 1);
        assertTrue(first.contains("Use /cmdfx sounds 2 for next page."));

        // The search words are joined with an underscore and upper-cased, so "note block" becomes
        // NOTE_BLOCK.
        String search = type("/cmdfx sounds note block");
        assertTrue(search.contains("Search: NOTE_BLOCK"));
        // The two split counts are equal only if every listed entry starts with BLOCK_NOTE_BLOCK_.
        assertEquals(search.split("- BLOCK_NOTE_BLOCK_", -1).length, search.split("\\[CmdFX] - ", -1).length);
        assertTrue(search.contains("Use /cmdfx sounds 2 note_block for next page."));

        // Page 3 would hold entries 101 to 150; with the Sound values available here that page is
        // empty.
        assertTrue(type("/cmdfx sounds 3").contains("No sounds found on page 3."));
        assertTrue(type("/cmdfx sounds nosuch").contains("No sounds found."));
    }

    @Test
    void debugModeLogsDebugLines() throws Exception {
        // The file is written before start, so the plugin loads this partial config instead of
        // creating its own.
        write("config.yml", "settings:\n  debug-mode: true\n");
        start();
        assertTrue(String.join("\n", out).contains("[CmdFX] INFO: [Debug] CmdFX Starting Up"));
    }
}
