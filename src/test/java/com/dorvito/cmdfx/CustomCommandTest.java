/*
 * Loads a custom_cmds.yml with several kinds of entry, then types those commands. The entries
 * cover an alias, a permission, player-only, a cooldown, an argument minimum, a disabled entry, an
 * unregistered entry and a name Essentials already owns. The @BeforeEach starts a new server
 * before each test, so cooldowns and granted permissions never carry over between tests.
 */
package com.dorvito.cmdfx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 11: the commands of custom_cmds.yml. */
class CustomCommandTest extends PluginTest {

    @BeforeEach
    void startWithCustomCommands() throws Exception {
        // The prefix '[P]' fills {prefix} in the custom commands' messages.
        write("config.yml", NO_THROTTLE + "messages: {prefix: '[P]'}\n");
        // 'off' is quoted because SnakeYAML would read a bare off as the boolean false.
        write("custom_cmds.yml", """
                commands:
                  greet:
                    aliases: [hi]
                    actions:
                      messages: {enabled: true, lines: ['{prefix} Hello {player}: {args}|%cmdfx_args%']}
                      run: {enabled: true, delay-ticks: 5, console-commands: ['give {player} {args}'], player-commands: ['/spawn {args}']}
                  secret: {permission: cmd.secret, no-permission-message: '{prefix} No secret'}
                  ingame: {player-only: true, console-message: 'Players only'}
                  slow: {cooldown-ms: 60000, cooldown-message: 'Slow down', actions: {messages: {enabled: true, lines: [ok]}}}
                  need: {usage: 'Usage: /need <a> <b>', args: {min: 2}, cooldown-ms: 60000, actions: {messages: {enabled: true, lines: [done]}}}
                  'off': {enabled: false}
                  hidden: {register-command: false}
                  home: {actions: {messages: {enabled: true, lines: [mine]}}}
                """);
        // Essentials registers home first, so the custom home is skipped.
        start("Essentials=home,spawn");
    }

    @Test
    void customCommandSendsItsLinesAndRunsItsCommands() {
        // /hi is greet's alias; the double space between a and b collapses, so both {args} and
        // %cmdfx_args% give "a b".
        String typed = type("/hi a  b");
        assertTrue(typed.contains("[tick 0] chat: [P] Hello Steve: a b|a b"), typed);
        // The message is sent at tick 0, and both run commands wait delay-ticks 5.
        assertTrue(typed.contains("[tick 5] Steve dispatches /spawn a b"), typed);
        assertTrue(typed.contains("[tick 5] CONSOLE dispatches /give Steve a b"), typed);
    }

    @Test
    void customCommandRefusesWithItsMessages() {
        assertTrue(type("/secret").contains("chat: [P] No secret"));
        type("perm cmd.secret");
        assertFalse(type("/secret").contains("No secret"));
        // The command is typed from the console, so player-only answers with console-message.
        assertTrue(type("console ingame").contains("console: Players only"));
        assertTrue(type("/slow").contains("chat: ok"));
        // The second /slow within 60000 ms gets the cooldown message instead of running.
        assertTrue(type("/slow").contains("chat: Slow down"));
        // One argument is below min 2, so the usage is shown. This failed try starts no cooldown,
        // because /need a b runs right after.
        assertTrue(type("/need a").contains("chat: Usage: /need <a> <b>"));
        assertTrue(type("/need a b").contains("chat: done"));
    }

    @Test
    void disabledUnregisteredAndTakenCommandsAreSkipped() {
        // The skip is logged during start, so it is read from out before any type() clears it.
        assertTrue(String.join("\n", out).contains("Skipped custom command '/home' (already exists)."));
        assertTrue(type("/off").contains("chat: Unknown command"));
        assertTrue(type("/hidden").contains("chat: Unknown command"));
        assertTrue(type("/home").contains("Essentials ran /home"));
    }
}
