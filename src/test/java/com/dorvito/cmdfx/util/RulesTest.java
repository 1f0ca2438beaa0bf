/*
 * Tests three helpers without a server: CommandExpander, which turns a plugin section into a map
 * from command to rule; ArgumentConditions, which checks argument counts; and ArgumentParser,
 * which fills {argN} slots.
 */
package com.dorvito.cmdfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvito.cmdfx.rule.ArgumentConditions;
import com.dorvito.cmdfx.rule.Rule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that rule lookup and the actions rest on. */
class RulesTest {

    @Test
    void expanderPrefersExactNamesThenMatchesPatternsLiterally(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("plugin.yml");
        Files.writeString(file, """
                command-groups: {tp: {id: group, commands: [' Home ', warp]}}
                command-patterns:
                  'h*': {id: star}
                  'kit*, tpa*': {id: list}
                  'a.c': {id: dot}
                commands:
                  'home, Tell': {id: command}
                """);
        Map<String, Rule> rules = new HashMap<>();
        // The factory gives one Rule per id, so assertSame shows which section a lookup picked.
        Map<String, Rule> expanded = CommandExpander.expandCommands(YamlConfiguration.loadConfiguration(file.toFile()),
                section -> rules.computeIfAbsent(section.getString("id"), id -> new Rule(null, null)));

        // 'home, Tell' is split and lower-cased, and the exact home entry wins over the pattern
        // h*.
        assertSame(rules.get("command"), CommandExpander.getRuleForCommand("HOME", expanded));
        assertSame(rules.get("command"), CommandExpander.getRuleForCommand("tell", expanded));
        assertSame(rules.get("group"), CommandExpander.getRuleForCommand("warp", expanded));
        // homes has no exact entry, so h* matches it.
        assertSame(rules.get("star"), CommandExpander.getRuleForCommand("homes", expanded));
        assertSame(rules.get("list"), CommandExpander.getRuleForCommand("tpaccept", expanded));
        // The dot is matched literally, not as a regex wildcard, so abc finds nothing.
        assertSame(rules.get("dot"), CommandExpander.getRuleForCommand("a.c", expanded));
        assertNull(CommandExpander.getRuleForCommand("abc", expanded));
        // Patterns match from the start of the label, so xkit does not match kit*.
        assertNull(CommandExpander.getRuleForCommand("xkit", expanded));
    }

    @Test
    void argumentConditionsLetExactCountDecideAlone() {
        // The third value is the exact count: when set it decides alone, so 2 passes here whatever
        // the first two allow, and 3 fails below.
        assertTrue(new ArgumentConditions(3, 1, 2).passes(2));
        assertFalse(new ArgumentConditions(-1, -1, 2).passes(3));
        // range bounds are inclusive: 0 and 3 fail, 2 passes.
        assertFalse(ArgumentConditions.range(1, 2).passes(0));
        assertFalse(ArgumentConditions.range(1, 2).passes(3));
        assertTrue(ArgumentConditions.range(1, 2).passes(2));
        assertTrue(ArgumentConditions.none().passes(99));
    }

    @Test
    void argumentParserJoinsAllAsArg0AndEmptiesUnusedSlots() {
        String[] eleven = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"};
        // {arg1} is replaced without eating the start of {arg11}, which gives k.
        assertEquals("a|k|b", new ArgumentParser(eleven).replace("{arg1}|{arg11}|{arg2}"));
        // {arg0} joins every argument with spaces, and {arg3} past the end becomes empty, while
        // {arg11} stays as written.
        assertEquals("x y||{arg11}", new ArgumentParser(new String[] {"x", "y"}).replace("{arg0}|{arg3}|{arg11}"));
    }
}
