package com.dorvito.cmdfx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 12: with PlaceholderAPI installed, its placeholders are filled. */
class PlaceholderApiTest extends PluginTest {

    @Test
    void placeholderApiFillsItsPlaceholdersButNotTheTypedCommand() throws Exception {
        write("config.yml", "global: {default: {actions: {message: {enabled: true, text: '%player_name% in %player_world%: {full_command}'}}}}\n");
        start("PlaceholderAPI");
        type("world nether");
        assertTrue(type("/say %player_name%").contains("chat: Steve in nether: /say %player_name%"));
    }
}
