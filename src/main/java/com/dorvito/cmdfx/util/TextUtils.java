package com.dorvito.cmdfx.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Compatibility layer for chat color and UI text APIs.
 *
 * Behavior:
 * - Legacy color codes are always supported.
 * - Hex colors are supported when the server exposes BungeeChat hex support.
 * - Newer ActionBar and Title APIs are used when present and fall back to NMS packets when absent.
 *
 * This class is intentionally defensive: missing APIs do not break plugin startup.
 */
public final class TextUtils {
    private TextUtils() {
        // Throwing here makes even reflective instantiation fail.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Must stay above the static block: static initializers run in textual order and
     * tryInitNmsPackets reads this field. It is evaluated once at class load; if the server is not
     * available then, it stays null and the NMS fallbacks stay off.
     */
    private static final String NMS_VERSION = getNmsVersion();
    // Spigot ActionBar (BungeeChat)
    private static Method SPIGOT_METHOD; // Player#spigot
    private static Method SPIGOT_SEND_MESSAGE; // Player.Spigot#sendMessage(ChatMessageType, BaseComponent)
    private static Class<?> BUNGEE_CHAT_MESSAGE_TYPE; // net.md_5.bungee.api.ChatMessageType
    private static Object BUNGEE_GAME_INFO;
    private static Constructor<?> BUNGEE_TEXT_COMPONENT_CTOR; // net.md_5.bungee.api.chat.TextComponent(String)

    // Modern title API
    private static Method PLAYER_SEND_TITLE_MODERN; // Player#sendTitle(String,String,int,int,int)

    // NMS fallbacks (reflection only to avoid compile-time CraftBukkit dependency)
    private static Class<?> CRAFT_PLAYER_CLASS;
    private static Method CRAFT_GET_HANDLE; // CraftPlayer#getHandle

    private static Class<?> NMS_PACKET;
    private static Class<?> NMS_ICHAT_BASE;
    private static Class<?> NMS_CHAT_SERIALIZER;
    private static Method NMS_CHAT_SERIALIZER_A; // IChatBaseComponent.ChatSerializer#a(String)

    private static Class<?> NMS_PACKET_PLAY_OUT_CHAT;
    private static Constructor<?> NMS_PACKET_CHAT_BYTE; // (IChatBaseComponent, byte)
    private static Constructor<?> NMS_PACKET_CHAT_INT;  // (IChatBaseComponent, int)

    private static Class<?> NMS_PACKET_PLAY_OUT_TITLE;
    private static Class<?> NMS_ENUM_TITLE_ACTION;
    private static Constructor<?> NMS_TITLE_TIMES_CTOR; // (EnumTitleAction, IChatBaseComponent, int, int, int)
    private static Constructor<?> NMS_TITLE_TEXT_CTOR;  // (EnumTitleAction, IChatBaseComponent)

    private static Method NMS_SEND_PACKET; // PlayerConnection#sendPacket(Packet)

    private static Method BUNGEE_CHATCOLOR_OF; // net.md_5.bungee.api.ChatColor#of(String)

    static {
        // Each init catches its own failures, so a missing API leaves only its own fields null.
        tryInitHex();
        tryInitSpigotActionbar();
        tryInitModernTitle();
        tryInitNmsPackets();
    }

    // ==================== PUBLIC API ====================

    /**
     * Converts color codes in a string to Minecraft color codes.
     * Supports:
     * - Legacy color codes using '&'.
     * - Hex colors using `&#RRGGBB` when supported by the server.
     *
     * @param text the text to colorize (null-safe)
     * @return colorized text or empty string if null/empty
     */
    public static String colorize(String text) {
        // Null and empty both yield "", so callers can concatenate the result without checks.
        if (text == null || text.isEmpty()) {
            return "";
        }

        String result = text;

        // 1) Hex first (if supported). Converts &#RRGGBB -> BungeeChat hex color sequence
        if (BUNGEE_CHATCOLOR_OF != null) {
            result = applyHex(result);
        } else {
            // If hex not supported, remove any hex patterns to avoid showing random noise.
            result = stripHex(result);
        }

        // 2) Legacy '&' translation
        return ChatColor.translateAlternateColorCodes('&', result);
    }

    // ==================== SPIGOT SCHEDULER ====================
    /**
     * Runs a task later via `BukkitScheduler.runTaskLater`, or immediately if the delay is not positive.
     *
     * @param plugin          plugin to schedule with
     * @param delayTicks  delay in ticks
     * @param task        task to run
     */
    public static void runLater(JavaPlugin plugin, long delayTicks, Runnable task) {
        if (plugin == null || task == null) {
            return;
        }
        // A delay of zero or less runs the task synchronously on the calling thread, not on the
        // next tick. A null plugin or task is ignored without notice.
        if (delayTicks <= 0) {
            task.run();
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    // ==================== ACTIONBAR & TITLE SUPPORT ====================

    /**
     * Sends an actionbar message to a player.
     * Uses the Spigot BungeeChat API when available, otherwise falls back to NMS packets.
     *
     * @param player the player
     * @param text   message text (supports legacy colors + hex when available)
     */
    public static void sendActionBar(Player player, String text) {
        if (player == null) return;

        // A null text becomes an empty action bar rather than being skipped.
        String msg = colorize(text == null ? "" : text);

        // Spigot BungeeChat API first
        if (sendSpigotActionbar(player, msg)) return;

        // Fallback: NMS
        sendNmsActionbar(player, msg);
    }

    /**
     * Sends a title to a player.
     * Tries modern API `Player#sendTitle(String,String,int,int,int)` first,
     * then falls back to NMS packets.
     *
     * @param player    the player
     * @param title     main title line (null allowed)
     * @param subtitle  subtitle line (null allowed)
     * @param fadeIn    fade in ticks
     * @param stay      stay ticks
     * @param fadeOut   fade out ticks
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null) return;

        // Nulls become "" here, which lets sendNmsTitle skip empty lines via isEmpty.
        String t = colorize(title == null ? "" : title);
        String s = colorize(subtitle == null ? "" : subtitle);

        // Modern API first
        if (sendModernTitle(player, t, s, fadeIn, stay, fadeOut)) return;

        // NMS fallback
        sendNmsTitle(player, t, s, fadeIn, stay, fadeOut);
    }

    /**
     * Strips Minecraft color codes from a string (including hex where applicable).
     *
     * @param text text to clean (null-safe)
     * @return clean text without color codes
     */
    public static String stripColor(String text) {
        // Null is returned unchanged, unlike colorize. Translating first matters because
        // ChatColor.stripColor removes only '§' codes, so raw '&' codes would otherwise survive.
        if (text == null || text.isEmpty()) return text;
        // Apply hex+legacy colorization first, then strip.
        return ChatColor.stripColor(colorize(text));
    }

    // ==================== INTERNALS: ACTIONBAR ====================

    private static boolean sendSpigotActionbar(Player player, String msg) {
        // Returns true only once the message was handed to Player.Spigot. If any of the five
        // handles is unresolved it reports false without trying.
        try {
            // Player#spigot
            if (SPIGOT_METHOD == null || SPIGOT_SEND_MESSAGE == null) return false;
            if (BUNGEE_TEXT_COMPONENT_CTOR == null || BUNGEE_CHAT_MESSAGE_TYPE == null || BUNGEE_GAME_INFO == null) return false;

            Object spigot = SPIGOT_METHOD.invoke(player);
            Object component = BUNGEE_TEXT_COMPONENT_CTOR.newInstance(msg);

            // Player.Spigot#sendMessage(ChatMessageType, BaseComponent)
            SPIGOT_SEND_MESSAGE.invoke(spigot, BUNGEE_GAME_INFO, component);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ==================== INTERNALS: TITLE ====================

    private static boolean sendModernTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The ints are autoboxed for Method.invoke. Any reflective or server exception yields
        // false.
        try {
            if (PLAYER_SEND_TITLE_MODERN == null) return false;
            PLAYER_SEND_TITLE_MODERN.invoke(player, title, subtitle, fadeIn, stay, fadeOut);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ==================== INTERNALS: NMS FALLBACKS ====================

    private static void sendNmsActionbar(Player player, String msg) {
        // Builds a chat packet from a JSON text component. Every failure is swallowed, so on an
        // unsupported server the message is simply not sent.
        try {
            if (!isNmsReady()) return;

            // A Player that is not a CraftPlayer throws ClassCastException here, which is caught
            // below, and nothing is sent.
            Object craftPlayer = CRAFT_PLAYER_CLASS.cast(player);
            Object handle = CRAFT_GET_HANDLE.invoke(craftPlayer);
            Object connection = handle.getClass().getField("playerConnection").get(handle);
            if (connection == null) return;

            // Escaping keeps msg a single JSON string literal. The '§' codes from colorize pass
            // through unchanged.
            Object chatBase = NMS_CHAT_SERIALIZER_A.invoke(null, "{\"text\":\"" + escapeJson(msg) + "\"}");

            Object packet;
            // The byte constructor is preferred when both exist. With neither, nothing is sent.
            if (NMS_PACKET_CHAT_BYTE != null) {
                packet = NMS_PACKET_CHAT_BYTE.newInstance(chatBase, (byte) 2);
            } else if (NMS_PACKET_CHAT_INT != null) {
                packet = NMS_PACKET_CHAT_INT.newInstance(chatBase, 2);
            } else {
                return;
            }

            // Resolved from the first connection's class and then cached for every later call, so
            // all connections are assumed to share that class.
            Method send = NMS_SEND_PACKET;
            if (send == null) {
                send = connection.getClass().getMethod("sendPacket", NMS_PACKET);
                NMS_SEND_PACKET = send;
            }
            send.invoke(connection, packet);
        } catch (Throwable ignored) {}
    }

    /**
     * Sends TIMES first so the timings are in place before the text packets.
     */
    private static void sendNmsTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        try {
            if (!isNmsReady()) return;
            if (NMS_PACKET_PLAY_OUT_TITLE == null || NMS_ENUM_TITLE_ACTION == null) return;
            if (NMS_TITLE_TIMES_CTOR == null || NMS_TITLE_TEXT_CTOR == null) return;

            Object craftPlayer = CRAFT_PLAYER_CLASS.cast(player);
            Object handle = CRAFT_GET_HANDLE.invoke(craftPlayer);
            Object connection = handle.getClass().getField("playerConnection").get(handle);
            if (connection == null) return;

            // TIMES
            Object actionTimes = Enum.valueOf((Class<Enum>) NMS_ENUM_TITLE_ACTION, "TIMES");
            // The TIMES packet carries no component, hence the null.
            Object packetTimes = NMS_TITLE_TIMES_CTOR.newInstance(actionTimes, null, fadeIn, stay, fadeOut);

            // TITLE + SUBTITLE components
            Object titleBase = NMS_CHAT_SERIALIZER_A.invoke(null, "{\"text\":\"" + escapeJson(title) + "\"}");
            Object subBase = NMS_CHAT_SERIALIZER_A.invoke(null, "{\"text\":\"" + escapeJson(subtitle) + "\"}");

            Object actionTitle = Enum.valueOf((Class<Enum>) NMS_ENUM_TITLE_ACTION, "TITLE");
            Object actionSub = Enum.valueOf((Class<Enum>) NMS_ENUM_TITLE_ACTION, "SUBTITLE");

            Object packetTitle = NMS_TITLE_TEXT_CTOR.newInstance(actionTitle, titleBase);
            Object packetSub = NMS_TITLE_TEXT_CTOR.newInstance(actionSub, subBase);

            Method send = NMS_SEND_PACKET;
            if (send == null) {
                send = connection.getClass().getMethod("sendPacket", NMS_PACKET);
                NMS_SEND_PACKET = send;
            }

            send.invoke(connection, packetTimes);
            // Empty lines are skipped, but the TIMES packet is always sent.
            if (!title.isEmpty()) send.invoke(connection, packetTitle);
            if (!subtitle.isEmpty()) send.invoke(connection, packetSub);
        } catch (Throwable ignored) {}
    }

    /**
     * Covers only what both NMS paths need. The chat and title constructors are checked where they
     * are used.
     */
    private static boolean isNmsReady() {
        return NMS_VERSION != null
                && CRAFT_PLAYER_CLASS != null
                && CRAFT_GET_HANDLE != null
                && NMS_PACKET != null
                && NMS_CHAT_SERIALIZER_A != null;
    }

    // ==================== INTERNALS: HEX COLOR APPLICATION ====================

    private static void tryInitHex() {
        // Hex support depends solely on net.md_5.bungee.api.ChatColor#of being resolvable. When it
        // is not, colorize strips hex markers instead.
        try {
            Class<?> chatColor = Class.forName("net.md_5.bungee.api.ChatColor");
            BUNGEE_CHATCOLOR_OF = chatColor.getMethod("of", String.class);
        } catch (Throwable ignored) {
            BUNGEE_CHATCOLOR_OF = null;
        }
    }

    // Replaces each valid &#RRGGBB with the color sequence returned by BungeeChat
    private static String applyHex(String input) {
        // A marker is "&#" plus six hex digits, eight chars in all. In "a&#FF0000b", pos is 1 and
        // the digits are chars 3 to 8.
        if (input == null || input.isEmpty()) return "";

        String result = input;
        int index = 0;
        while (true) {
            int pos = result.indexOf("&#", index);
            // With fewer than eight chars left no marker fits, and any later "&#" would sit even
            // closer to the end, so scanning stops.
            if (pos == -1 || pos + 8 > result.length()) return result;

            String hex = result.substring(pos + 2, pos + 8);
            if (!isValidHex(hex)) {
                // Advancing by two lets an overlapping marker still match. In "&#&#FF0000" the
                // first candidate "&#FF00" fails, and the marker at 2 is converted.
                index = pos + 2;
                continue;
            }

            String replacement;
            try {
                Object color = BUNGEE_CHATCOLOR_OF.invoke(null, "#" + hex);
                // A null color removes the marker.
                replacement = color == null ? "" : color.toString();
            } catch (Throwable ignored) {
                index = pos + 2;
                continue;
            }

            result = result.substring(0, pos) + replacement + result.substring(pos + 8);
            // Resume after the inserted sequence so it is never rescanned.
            index = pos + replacement.length();
        }
    }

    // Removes each valid &#RRGGBB sequence
    private static String stripHex(String input) {
        if (input == null || input.isEmpty()) return "";

        String result = input;
        int index = 0;
        while (true) {
            int pos = result.indexOf("&#", index);
            if (pos == -1 || pos + 8 > result.length()) return result;

            String hex = result.substring(pos + 2, pos + 8);
            if (!isValidHex(hex)) {
                index = pos + 2;
                continue;
            }

            result = result.substring(0, pos) + result.substring(pos + 8);
            // The text shifted left, so the next unread char is now at pos. "&#FF0000&#00FF00x"
            // becomes "x".
            index = pos;
        }
    }

    /**
     * Upper- and lower-case hex digits are both accepted.
     */
    private static boolean isValidHex(String hex) {
        if (hex == null || hex.length() != 6) return false;
        for (int i = 0; i < 6; i++) {
            char c = hex.charAt(i);
            boolean valid = c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
            if (!valid) return false;
        }
        return true;
    }

    /**
     * Fields set before a failing lookup stay set. sendSpigotActionbar checks all five, so a
     * partial result simply disables this path.
     */
    private static void tryInitSpigotActionbar() {
        try {
            SPIGOT_METHOD = Player.class.getMethod("spigot");

            BUNGEE_CHAT_MESSAGE_TYPE = Class.forName("net.md_5.bungee.api.ChatMessageType");
            // With fewer than three constants BUNGEE_GAME_INFO stays null and the Spigot action
            // bar path is never used.
            Object[] values = BUNGEE_CHAT_MESSAGE_TYPE.getEnumConstants();
            // The third constant is used as the action bar message type
            if (values != null && values.length >= 3) {
                BUNGEE_GAME_INFO = values[2];
            }

            // BaseComponent
            Class<?> baseCmp = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textCmp = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            BUNGEE_TEXT_COMPONENT_CTOR = textCmp.getConstructor(String.class);

            // Player.Spigot
            Class<?> spigot = Class.forName(Player.class.getName() + "$Spigot");
            // The nested Player.Spigot class is loaded by its binary name, with '$'.
            SPIGOT_SEND_MESSAGE = spigot.getMethod("sendMessage", BUNGEE_CHAT_MESSAGE_TYPE, baseCmp);
        } catch (Throwable ignored) {}
    }

    private static void tryInitModernTitle() {
        try {
            PLAYER_SEND_TITLE_MODERN = Player.class.getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
        } catch (Throwable ignored) {}
    }

    /**
     * A failure in the core lookups leaves the remaining fields null and isNmsReady false. The
     * chat constructors and title classes have their own try blocks, so a server lacking title
     * packets still keeps the action bar fallback.
     */
    private static void tryInitNmsPackets() {
        try {
            if (NMS_VERSION == null) return;

            // CraftPlayer, getHandle
            CRAFT_PLAYER_CLASS = Class.forName("org.bukkit.craftbukkit." + NMS_VERSION + ".entity.CraftPlayer");
            CRAFT_GET_HANDLE = CRAFT_PLAYER_CLASS.getMethod("getHandle");

            // Packet base
            NMS_PACKET = Class.forName("net.minecraft.server." + NMS_VERSION + ".Packet");

            // Chat base component and serializer
            NMS_ICHAT_BASE = Class.forName("net.minecraft.server." + NMS_VERSION + ".IChatBaseComponent");
            NMS_CHAT_SERIALIZER = Class.forName("net.minecraft.server." + NMS_VERSION + ".IChatBaseComponent$ChatSerializer");
            NMS_CHAT_SERIALIZER_A = NMS_CHAT_SERIALIZER.getMethod("a", String.class);

            // PlayOutChat constructors (varies by version)
            NMS_PACKET_PLAY_OUT_CHAT = Class.forName("net.minecraft.server." + NMS_VERSION + ".PacketPlayOutChat");
            // Both signatures are tried, and whichever exists is kept.
            try { NMS_PACKET_CHAT_BYTE = NMS_PACKET_PLAY_OUT_CHAT.getConstructor(NMS_ICHAT_BASE, byte.class); } catch (Throwable ignored) {}
            try { NMS_PACKET_CHAT_INT = NMS_PACKET_PLAY_OUT_CHAT.getConstructor(NMS_ICHAT_BASE, int.class); } catch (Throwable ignored) {}

            // PlayOutTitle
            try {
                NMS_PACKET_PLAY_OUT_TITLE = Class.forName("net.minecraft.server." + NMS_VERSION + ".PacketPlayOutTitle");
                NMS_ENUM_TITLE_ACTION = Class.forName("net.minecraft.server." + NMS_VERSION + ".PacketPlayOutTitle$EnumTitleAction");
                NMS_TITLE_TIMES_CTOR = NMS_PACKET_PLAY_OUT_TITLE.getConstructor(NMS_ENUM_TITLE_ACTION, NMS_ICHAT_BASE, int.class, int.class, int.class);
                NMS_TITLE_TEXT_CTOR = NMS_PACKET_PLAY_OUT_TITLE.getConstructor(NMS_ENUM_TITLE_ACTION, NMS_ICHAT_BASE);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    private static String getNmsVersion() {
        try {
            String packaze = Bukkit.getServer().getClass().getPackage().getName();
            // org.bukkit.craftbukkit.v1_8_R3 -> v1_8_R3
            String[] split = packaze.split("\\.");
            // With fewer than four package segments this throws and null is returned, which turns
            // off every NMS fallback.
            return split[3];
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String escapeJson(String s) {
        if (s == null || s.isEmpty()) return "";
        // Backslashes are escaped first so the ones added for quotes are not doubled: a"b becomes
        // a\"b, not a\\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
