/*
 * Checks that a player's command triggers the actions of the rule it matches: sound, chat, action
 * bar, title and delayed commands, with placeholders filled from the player, plugin, world and
 * arguments. Each test writes config.yml before start, names the other plugins as "Name=cmd,cmd",
 * types commands and inspects what was printed. Rule choice goes from command, group or pattern,
 * to the plugin default, to the global default. Filters, conditions, run-actions-on and a repeat
 * throttle then decide whether the actions run at all. NO_THROTTLE is put in front where the same
 * command is typed more than once.
 */
package com.dorvito.cmdfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 5 to 10: a player's command runs the actions of the rule that matches it. */
class CommandEffectsTest extends PluginTest {

    /** A rule whose only action is a chat message. */
    static String say(String text) {
        // The text is wrapped in single quotes, so it must not contain a single quote itself.
        return "{actions: {message: {enabled: true, text: '" + text + "'}}}";
    }

    @Test
    void commandRunsItsRuleActions() throws Exception {
        write("config.yml", """
                plugins:
                  Essentials:
                    commands:
                      msg:
                        actions:
                          sound: {enabled: true, sound: ' entity_player_levelup ', volume: 0.5, pitch: 2}
                          message: {enabled: true, text: '&a{player} {plugin} {command} {full_command} {arg0}|{arg1}|{arg3} {world} {uuid}'}
                          actionbar: {enabled: true, text: '&#FF0000To {arg1}'}
                          title: {enabled: true, title: 'Hi', subtitle: '{arg1}', fadeIn: 1, stay: 2, fadeOut: 3}
                          run:
                            delay-ticks: 20
                            console-commands: ['/say {player} {arg2}']
                            player-commands: ['spawn {arg1}']
                """);
        // Essentials owns msg and spawn, so /msg is matched under Essentials and the delayed
        // /spawn also reaches Essentials.
        start("Essentials=msg,spawn");
        // {uuid} must print the offline UUID derived from the name Steve.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();
        type("/msg Bob hi");
        // The actions run one tick after the command. {arg0} is every argument, "Bob hi"; {arg3}
        // has no argument and prints empty; &#FF0000 turns into the §x hex form. The run commands
        // wait 20 ticks, to tick 21, and /say is not registered, so the console gets Unknown
        // command.
        assertEquals(String.join("\n",
                "[tick 0] Steve dispatches /msg Bob hi",
                "[tick 0] Essentials ran /msg Bob hi",
                "[tick 1] sound: ENTITY_PLAYER_LEVELUP in world, volume 0.5, pitch 2.0",
                "[tick 1] chat: §aSteve Essentials msg /msg Bob hi Bob hi|Bob| world " + uuid,
                "[tick 1] action bar: §x§F§F§0§0§0§0To Bob",
                "[tick 1] title: Hi / Bob (fade in 1, stay 2, fade out 3)",
                "[tick 21] CONSOLE dispatches /say Steve hi",
                "[tick 21] console: Unknown command. Type \"/help\" for help.",
                "[tick 21] Steve dispatches /spawn Bob",
                "[tick 21] Essentials ran /spawn Bob"), String.join("\n", out));
    }

    @Test
    void commandRuleComesBeforePluginDefaultBeforeGlobalDefault() throws Exception {
        // The %s slots are filled in order: global, plugin, pattern, command, disabled. The plugin
        // key ess reaches Essentials through the alias ' ESS ', which is trimmed and case-folded.
        write("config.yml", NO_THROTTLE + """
                global: {default: %s}
                plugin-aliases: {' ESS ': Essentials}
                plugins:
                  ess:
                    default: %s
                    command-groups: {tp: {commands: [home, ' Warp '], actions: {message: {enabled: true, text: group}}}}
                    command-patterns: {'kit*, tpa*': %s}
                    commands: {'msg, tell': %s}
                  Other: {enabled: false, default: %s}
                """.formatted(say("global"), say("plugin"), say("pattern"), say("command"), say("disabled")));
        start("Essentials=home,warp,kitpvp,tpaccept,msg,tell,spawn", "Other=foo");
        // /tell comes from the 'msg, tell' list, /warp from the group despite the spaces in ' Warp
        // ', and /tpaccept from tpa*.
        assertTrue(type("/tell").contains("chat: command"));
        assertTrue(type("/warp").contains("chat: group"));
        assertTrue(type("/tpaccept").contains("chat: pattern"));
        assertTrue(type("/spawn").contains("chat: plugin"));
        // Other is disabled, so /foo falls through to the global default and never uses the
        // "disabled" text.
        assertTrue(type("/foo").contains("chat: global"));
        assertTrue(type("/nothing").contains("chat: global"));
    }

    @Test
    void filtersSkipIgnoredCommandsAndPluginsAndFollowTheLists() throws Exception {
        write("config.yml", """
                settings:
                  action-throttle-ms: 0
                  ignore-commands: [' SPAWN ']
                  ignored-plugins: [Other]
                global: {default: %s}
                plugins:
                  Essentials: {whitelist-commands: [home], blacklist-commands: [home, warp]}
                  Kits: {blacklist-commands: [kit]}
                """.formatted(say("fx")));
        start("Essentials=home,warp,spawn", "Kits=kit,kits", "Other=foo");
        // ' SPAWN ' is trimmed and case-folded, so /spawn is skipped.
        assertFalse(type("/spawn").contains("chat: fx"));
        assertFalse(type("/foo").contains("chat: fx"));
        // home is on both lists yet gets the actions, so a set whitelist decides and the blacklist
        // does not override it.
        assertTrue(type("/home").contains("chat: fx"));
        assertFalse(type("/warp").contains("chat: fx"));
        // The blacklist matches the whole label, so kit is blocked while kits passes.
        assertFalse(type("/kit").contains("chat: fx"));
        assertTrue(type("/kits").contains("chat: fx"));
    }

    @Test
    void conditionsCheckPermissionWorldsArgumentsAndCooldown() throws Exception {
        write("config.yml", NO_THROTTLE + """
                global:
                  default:
                    conditions: {permission: fx.use, cooldown-ms: 60000, min-args: 1, max-args: 2,
                                 worlds: {whitelist: [world, nether], blacklist: [nether]}}
                    actions: {message: {enabled: true, text: fx}}
                plugins:
                  Essentials:
                    commands: {home: {conditions: {exact-args: 1, min-args: 3}, actions: {message: {enabled: true, text: fx}}}}
                """);
        start("Essentials=home");
        // Without fx.use nothing runs; the later lines each break one other condition.
        assertFalse(type("/a x").contains("chat: fx"));
        type("perm fx.use");
        type("world nether");
        // nether is on both world lists, and the blacklist wins.
        assertFalse(type("/a x").contains("chat: fx"));
        type("world end");
        assertFalse(type("/a x").contains("chat: fx"));
        type("world world");
        // /a has 0 arguments, below min 1, and /a x y z has 3, above max 2; /a x y passes and
        // starts the cooldown.
        assertFalse(type("/a").contains("chat: fx"));
        assertFalse(type("/a x y z").contains("chat: fx"));
        assertTrue(type("/a x y").contains("chat: fx"));
        // /a x passes every other check but falls inside the 60000 ms cooldown started by /a x y.
        assertFalse(type("/a x").contains("chat: fx"));
        // The home rule uses its own conditions, with exact-args 1 deciding alone over min-args 3.
        // So /home fails with 0 arguments and /home x passes, and the global cooldown does not
        // block it.
        assertFalse(type("/home").contains("chat: fx"));
        assertTrue(type("/home x").contains("chat: fx"));
    }

    @Test
    void runActionsOnSuccessOrFailure() throws Exception {
        // Each pass builds a fresh server with that mode, since start() replaces the server.
        for (String mode : new String[] {"success", "failure"}) {
            write("config.yml", NO_THROTTLE + "global: {run-actions-on: " + mode + ", default: " + say("fx") + "}\n");
            start("Essentials=home");
            // With success, the actions run only for a command that exists (/home); with failure,
            // only for an unknown one (/nothing).
            assertEquals(mode.equals("success"), type("/home").contains("chat: fx"), mode);
            assertEquals(mode.equals("failure"), type("/nothing").contains("chat: fx"), mode);
        }
    }

    @Test
    void sameCommandTwiceAtOnceRunsItsActionsOnce() throws Exception {
        // The default throttle is kept here, so /a typed again at once is skipped while a
        // different command still runs.
        write("config.yml", "global: {default: " + say("fx") + "}\n");
        start();
        assertTrue(type("/a").contains("chat: fx"));
        assertFalse(type("/a").contains("chat: fx"));
        assertTrue(type("/b").contains("chat: fx"));
    }
}
