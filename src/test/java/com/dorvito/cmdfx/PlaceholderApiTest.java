/*
 * Starts with a plugin named PlaceholderAPI present and checks that %...% placeholders in
 * configured text are filled. Text the player typed stays literal, both in rule messages and in
 * custom command lines.
 */
package com.dorvito.cmdfx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 12: with PlaceholderAPI installed, its placeholders are filled. */
class PlaceholderApiTest extends PluginTest {

    @Test
    void placeholderApiFillsItsPlaceholdersButNotTheTypedCommand() throws Exception {
        write("config.yml", "global: {default: {actions: {message: {enabled: true, text: '%player_name% in %player_world%: {full_command}'}}}}\n");
        write("custom_cmds.yml", "commands: {echo: {actions: {messages: {enabled: true, lines: ['%player_name%: {args}']}}}}\n");
        start("PlaceholderAPI");
        type("world nether");
        // The typed %player_name% stays as written inside {full_command}, while the configured one
        // becomes Steve.
        assertTrue(type("/say %player_name%").contains("chat: Steve in nether: /say %player_name%"));
        // Neither %player_world% nor {world} typed as arguments is expanded.
        assertTrue(type("/echo %player_world% {world}").contains("chat: Steve: %player_world% {world}"));
    }
}
