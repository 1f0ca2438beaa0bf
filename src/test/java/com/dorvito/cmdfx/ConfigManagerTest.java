/*
 * Calls ConfigManager and CommandOwnerResolver directly on the running plugin to check how names,
 * lists and rule lookup treat case, spaces, aliases and the "prefix:label" form.
 */
package com.dorvito.cmdfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvito.cmdfx.config.ConfigManager;
import com.dorvito.cmdfx.resolver.CommandOwnerResolver;

import org.junit.jupiter.api.Test;

/** The lookup rules of ConfigManager and CommandOwnerResolver, as the running plugin holds them. */
class ConfigManagerTest extends PluginTest {

    @Test
    void listsMatchTheFullCommandOrItsBaseLabelAndAliasesNameThePlugin() throws Exception {
        write("config.yml", """
                settings: {ignore-commands: [vanish]}
                global: {default: {actions: {}}}
                plugin-aliases: {' ESS ': Essentials}
                plugins:
                  ess:
                    whitelist-commands: ['/warp shop', home]
                    commands: {home: {actions: {}}}
                """);
        start("Essentials=home,warp,vanish");
        ConfigManager config = plugin.config();

        // The whitelist entry '/warp shop' matches the whole line without regard to case. '/warp
        // mine' matches neither that entry nor the label home.
        assertTrue(config.shouldProcessCommand("essentials", "/WARP shop"));
        assertFalse(config.shouldProcessCommand("Essentials", "/warp mine"));
        // The line is reduced to its base label home, dropping both the "essentials:" prefix and
        // the arguments.
        assertTrue(config.shouldProcessCommand("Essentials", "/essentials:home bed"));
        // vanish is ignored whatever plugin is named.
        assertFalse(config.shouldProcessCommand("Other", "/vanish"));
        // A blank plugin name lets the command through.
        assertTrue(config.shouldProcessCommand("  ", "/anything"));

        assertEquals("Essentials", config.normalizePluginName(" Ess "));
        assertEquals("Other", config.normalizePluginName(" Other "));
        assertNull(config.normalizePluginName(" "));
        // A null plugin skips the plugin rules, so only the global default is left.
        assertEquals("COMMAND_OVERRIDE", config.match("ESS", "Home").type);
        assertEquals("GLOBAL_DEFAULT", config.match(null, "home").type);
        // The ignored command gets no rule even though a global default exists.
        assertNull(config.findRule("Essentials", "vanish", "/vanish"));

        CommandOwnerResolver resolver = plugin.resolver();
        assertEquals("Essentials", resolver.resolve("HOME").getPluginName());
        // spawn is not registered here, yet the prefix ess gives Essentials, as plugin-aliases
        // maps it.
        assertEquals("Essentials", resolver.resolve("ess:spawn").getPluginName());
        // An unknown command gives a result whose plugin name is null, not a null result.
        assertNull(resolver.resolve("nothing").getPluginName());
        assertTrue(resolver.exists("essentials:warp"));
        assertFalse(resolver.exists("nothing"));
    }
}
