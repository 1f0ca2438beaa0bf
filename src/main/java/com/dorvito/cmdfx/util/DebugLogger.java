package com.dorvito.cmdfx.util;

import com.dorvito.cmdfx.CmdFX;

import java.util.logging.Level;

/**
 * Utility class for debug logging.
 * Debug output is only written when settings.debug-mode is enabled in the config;
 * the force* methods always log.
 * Provides convenient logging methods with context information.
 */
public class DebugLogger {
    
    /**
     * Until init() is called, plugin is null and every logging method, including the force* ones,
     * does nothing.
     */
    private static CmdFX plugin;
    /**
     * Debug output stays off unless init(), reload() or setDebugMode() turns it on.
     */
    private static boolean debugMode = false;
    
    /**
     * Initializes the debug logger with the plugin instance.
     * Should be called during plugin initialization.
     * 
     * @param pluginInstance The CmdFX plugin instance
     */
    public static void init(CmdFX pluginInstance) {
        plugin = pluginInstance;
        
        if (plugin != null) {
            // A missing settings.debug-mode key counts as false.
            debugMode = plugin.getConfig().getBoolean("settings.debug-mode", false);
        }
    }
    
    /**
     * Reloads debug mode from config.
     * Should be called when config is reloaded.
     */
    public static void reload() {
        // Before init() this is a no-op, and a value from setDebugMode() stays in effect.
        if (plugin != null) {
            debugMode = plugin.getConfig().getBoolean("settings.debug-mode", false);
        }
    }
    
    /**
     * Checks if debug mode is enabled.
     * 
     * @return true if debug mode is enabled
     */
    public static boolean isDebugMode() {
        return debugMode;
    }
    
    /**
     * Manually sets debug mode state.
     * 
     * @param enabled Whether to enable debug mode
     */
    public static void setDebugMode(boolean enabled) {
        // This value holds only until the next init() or reload(), which read the config again.
        debugMode = enabled;
    }
    
    /**
     * Logs a debug message with INFO level.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log
     */
    public static void info(String message) {
        // Both gates must pass: debug mode on and plugin set.
        if (!debugMode || plugin == null) {
            return;
        }
        
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [" + context + "] " + message);
    }
    
    /**
     * Logs a debug message with INFO level and format arguments.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log (can contain {0}, {1}, etc. for formatting)
     * @param args The format arguments
     */
    public static void info(String message, Object... args) {
        // The gate runs before formatting and the stack walk, so disabled logging costs no string
        // building.
        if (!debugMode || plugin == null) {
            return;
        }
        
        String formatted = formatMessage(message, args);
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [" + context + "] " + formatted);
    }
    
    /**
     * Logs a debug message with WARNING level.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log
     */
    public static void warn(String message) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String context = getCallerContext();
        plugin.getLogger().warning("[Debug] [" + context + "] " + message);
    }
    
    /**
     * Logs a debug message with WARNING level and format arguments.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log (can contain {0}, {1}, etc. for formatting)
     * @param args The format arguments
     */
    public static void warn(String message, Object... args) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String formatted = formatMessage(message, args);
        String context = getCallerContext();
        plugin.getLogger().warning("[Debug] [" + context + "] " + formatted);
    }
    
    /**
     * Logs a debug message with SEVERE level.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log
     */
    public static void error(String message) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String context = getCallerContext();
        plugin.getLogger().severe("[Debug] [" + context + "] " + message);
    }
    
    /**
     * Logs a debug message with SEVERE level and exception.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log
     * @param throwable The exception to log
     */
    public static void error(String message, Throwable throwable) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String context = getCallerContext();
        if (throwable != null) {
            // This overload prints the stack trace after the message. A null throwable falls back
            // to the message alone.
            plugin.getLogger().log(Level.SEVERE, "[Debug] [" + context + "] " + message, throwable);
        } else {
            plugin.getLogger().severe("[Debug] [" + context + "] " + message);
        }
    }
    
    /**
     * Logs a debug message with SEVERE level, format arguments, and exception.
     * Only logs if debug mode is enabled.
     * 
     * @param message The message to log (can contain {0}, {1}, etc. for formatting)
     * @param throwable The exception to log
     * @param args The format arguments
     */
    public static void error(String message, Throwable throwable, Object... args) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String formatted = formatMessage(message, args);
        String context = getCallerContext();
        if (throwable != null) {
            plugin.getLogger().log(Level.SEVERE, "[Debug] [" + context + "] " + formatted, throwable);
        } else {
            plugin.getLogger().severe("[Debug] [" + context + "] " + formatted);
        }
    }
    
    /**
     * Logs a verbose debug message (only in debug mode).
     * Used for detailed information that might be too verbose for normal operation.
     * 
     * @param message The message to log
     */
    public static void debug(String message) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [VERBOSE] [" + context + "] " + message);
    }
    
    /**
     * Logs a verbose debug message with format arguments (only in debug mode).
     * 
     * @param message The message to log (can contain {0}, {1}, etc. for formatting)
     * @param args The format arguments
     */
    public static void debug(String message, Object... args) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String formatted = formatMessage(message, args);
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [VERBOSE] [" + context + "] " + formatted);
    }
    
    /**
     * Starts a performance timer.
     * Returns the current time in milliseconds.
     * Use with logTime() to measure operation duration.
     * 
     * @return The start time in milliseconds
     */
    public static long startTimer() {
        // This returns wall-clock milliseconds, so logTime() must receive a start value from this
        // same method.
        return System.currentTimeMillis();
    }
    
    /**
     * Logs the time taken for an operation.
     * Should be called with the start time from startTimer().
     * 
     * @param startTime The start time in milliseconds (from startTimer())
     * @param operation Description of the operation being timed
     */
    public static void logTime(long startTime, String operation) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        long elapsed = System.currentTimeMillis() - startTime;
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [PERF] [" + context + "] " + operation + " took " + elapsed + "ms");
    }
    
    /**
     * Logs the time taken for an operation with automatic timing.
     * Creates a timer, runs the operation, and logs the time.
     * 
     * @param operation Description of the operation being timed
     * @param runnable The operation to time
     */
    public static void time(String operation, Runnable runnable) {
        // The runnable always runs when it is non-null, whatever the debug mode. Only the timing
        // depends on debug mode, and a null runnable is ignored.
        if (!debugMode || runnable == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        
        long start = startTimer();
        try {
            runnable.run();
        } finally {
            logTime(start, operation);
        }
    }
    
    /**
     * Logs a debug message only if the condition is true.
     * Useful for conditional debug logging.
     * 
     * @param condition If true, the message will be logged
     * @param message The message to log
     */
    public static void infoIf(boolean condition, String message) {
        // Debug mode still applies: a true condition logs nothing while debug mode is off.
        if (condition) {
            info(message);
        }
    }
    
    /**
     * Logs a warning message only if the condition is true.
     * 
     * @param condition If true, the message will be logged
     * @param message The message to log
     */
    public static void warnIf(boolean condition, String message) {
        if (condition) {
            warn(message);
        }
    }
    
    /**
     * Logs an error message only if the condition is true.
     * 
     * @param condition If true, the message will be logged
     * @param message The message to log
     */
    public static void errorIf(boolean condition, String message) {
        if (condition) {
            error(message);
        }
    }
    
    /**
     * Logs a section header for better organization in the logs.
     * 
     * @param title The section title
     */
    public static void header(String title) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        // The header line is 50 '=' characters, logged above and below the title.
        String line = repeatChar('=', 50);
        plugin.getLogger().info("[Debug] " + line);
        plugin.getLogger().info("[Debug] " + title);
        plugin.getLogger().info("[Debug] " + line);
    }
    
    /**
     * Logs a section separator for better organization.
     * 
     * @param section The section name
     */
    public static void section(String section) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        plugin.getLogger().info("[Debug] --- " + section + " ---");
    }
    
    /**
     * Logs a message with indentation for hierarchical information.
     * Useful for logging nested structures or indented output.
     * 
     * @param level The indentation level (0 = no indent, 1 = 2 spaces, 2 = 4 spaces, etc.)
     * @param message The message to log
     */
    public static void indent(int level, String message) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        // A negative level clamps to zero. Level 2 gives four spaces.
        String indent = repeatString("  ", Math.max(0, level));
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [" + context + "] " + indent + message);
    }
    
    /**
     * Logs a message with a key-value pair for structured data.
     * 
     * @param key The key name
     * @param value The value
     */
    public static void logValue(String key, Object value) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        String context = getCallerContext();
        plugin.getLogger().info("[Debug] [" + context + "] " + key + " = " + value);
    }
    
    /**
     * Logs multiple key-value pairs at once.
     * Useful for logging configuration or state information.
     * 
     * @param pairs Key-value pairs (must be even number: key1, value1, key2, value2, ...)
     */
    public static void logValues(Object... pairs) {
        if (!debugMode || plugin == null) {
            return;
        }
        
        // An odd number of arguments logs nothing at all. For example, ("a", 1, "b") is dropped
        // entirely, not logged up to the last pair.
        if (pairs == null || pairs.length % 2 != 0) {
            return;
        }
        
        // The caller is looked up once and shared by every pair.
        String context = getCallerContext();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = String.valueOf(pairs[i]);
            Object value = pairs[i + 1];
            plugin.getLogger().info("[Debug] [" + context + "] " + key + " = " + value);
        }
    }
    
    /**
     * Logs exception details with stack trace.
     * Only logs if debug mode is enabled.
     * 
     * @param throwable The exception to log
     */
    public static void logException(Throwable throwable) {
        // A null throwable logs nothing here, unlike error(), which still logs its message.
        if (!debugMode || plugin == null || throwable == null) {
            return;
        }
        
        String context = getCallerContext();
        plugin.getLogger().severe("[Debug] [" + context + "] Exception occurred:");
        plugin.getLogger().log(Level.SEVERE, "[Debug] " + throwable.getClass().getName() + ": " + throwable.getMessage(), throwable);
    }
    
    /**
     * Logs exception details with context message.
     * 
     * @param message Context message
     * @param throwable The exception to log
     */
    public static void logException(String message, Throwable throwable) {
        // error() repeats the same gate. The caller reported is the one calling logException,
        // because DebugLogger frames are skipped.
        if (!debugMode || plugin == null) {
            return;
        }
        
        error(message, throwable);
    }
    
    /**
     * Formats a message with arguments.
     * Supports {0}, {1}, etc. placeholders.
     * 
     * @param message The message template
     * @param args The arguments
     * @return The formatted message
     */
    private static String formatMessage(String message, Object... args) {
        if (message == null) {
            return "";
        }
        
        if (args == null || args.length == 0) {
            return message;
        }
        
        String result = message;
        // Placeholders are 0-based and replaced literally. One without an argument stays as
        // written, e.g. ("{0} of {1}", 3) gives "3 of {1}". Null arguments print as "null".
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{" + i + "}";
            String value = args[i] == null ? "null" : String.valueOf(args[i]);
            result = result.replace(placeholder, value);
        }
        
        return result;
    }
    
    /**
     * Gets the calling context (class name and method) for better log traceability.
     * 
     * @return Context string (e.g., "CommandHandler.handle")
     */
    private static String getCallerContext() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Skip: [0] = Thread.getStackTrace, [1] = getCallerContext, [2] = the logging method
            for (int i = 3; i < stack.length && i < 10; i++) {
                // The scan starts at index 3 and stops before 10, which is enough to pass nested
                // calls such as logException → error. Any DebugLogger frame is skipped, so the
                // first outside caller is named.
                String className = stack[i].getClassName();
                // Skip DebugLogger itself and Thread
                if (!className.equals(DebugLogger.class.getName()) && 
                    !className.equals(Thread.class.getName())) {
                    // Only the text after the last '.' is kept, so a nested class still shows as
                    // "Outer$Inner".
                    String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
                    String methodName = stack[i].getMethodName();
                    return simpleClassName + "." + methodName;
                }
            }
            return "Unknown";
        } catch (Exception e) {
            // A failure to read the stack never blocks the log line. The context simply becomes
            // "Unknown".
            return "Unknown";
        }
    }
    
    /**
     * Forces a log message regardless of debug mode.
     * Useful for critical messages that should always be logged.
     * 
     * @param message The message to log
     */
    public static void forceInfo(String message) {
        // The force* methods ignore debug mode but still need init(). They use the "[CmdFX]"
        // prefix and add no caller context.
        if (plugin == null) {
            return;
        }
        plugin.getLogger().info("[CmdFX] " + message);
    }
    
    /**
     * Forces a warning message regardless of debug mode.
     * 
     * @param message The message to log
     */
    public static void forceWarn(String message) {
        if (plugin == null) {
            return;
        }
        plugin.getLogger().warning("[CmdFX] " + message);
    }
    
    /**
     * Forces an error message regardless of debug mode.
     * 
     * @param message The message to log
     */
    public static void forceError(String message) {
        if (plugin == null) {
            return;
        }
        plugin.getLogger().severe("[CmdFX] " + message);
    }
    
    /**
     * Forces an error message with exception regardless of debug mode.
     * 
     * @param message The message to log
     * @param throwable The exception to log
     */
    public static void forceError(String message, Throwable throwable) {
        if (plugin == null) {
            return;
        }
        if (throwable != null) {
            plugin.getLogger().log(Level.SEVERE, "[CmdFX] " + message, throwable);
        } else {
            plugin.getLogger().severe("[CmdFX] " + message);
        }
    }
    
    /**
     * Repeats a character a specified number of times.
     * 
     * @param ch The character to repeat
     * @param count The number of times to repeat
     * @return The repeated string
     */
    private static String repeatChar(char ch, int count) {
        // A zero or negative count gives "", so callers need not check the count.
        if (count <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(ch);
        }
        return sb.toString();
    }
    
    /**
     * Repeats a string a specified number of times.
     * 
     * @param str The string to repeat
     * @param count The number of times to repeat
     * @return The repeated string
     */
    private static String repeatString(String str, int count) {
        // A null string or a non-positive count gives "", e.g. ("  ", 3) gives six spaces.
        if (count <= 0 || str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length() * count);
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
}
