package com.dorvito.cmdfx.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses command arguments and provides placeholder replacement.
 * Supports {arg0}, {arg1}, {arg2}, etc. placeholders in command outputs.
 * {arg0} = all arguments as a single string
 * {arg1}, {arg2}, etc. = individual arguments
 */
public class ArgumentParser {

    private final String[] args;
    private final Map<String, String> placeholders;

    /**
     * Creates an ArgumentParser with the given arguments.
     * 
     * @param args The command arguments
     */
    public ArgumentParser(String[] args) {
        // A null array becomes an empty one, so every later method can read args.length without
        // its own null check.
        this.args = args != null ? args : new String[0];
        // The map is built once here and reused by every replace() call, so it reflects the
        // arguments as they were at construction.
        this.placeholders = buildPlaceholders();
    }

    /**
     * Builds the placeholder map.
     * 
     * @return Map of placeholder -> value
     */
    private Map<String, String> buildPlaceholders() {
        Map<String, String> map = new HashMap<>();

        // {arg0} = all arguments joined
        if (args.length > 0) {
            StringBuilder fullArgs = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    fullArgs.append(" ");
                }
                fullArgs.append(args[i]);
            }
            // Arguments are joined with single spaces, e.g. ["give", "diamond", "5"] gives {arg0}
            // = "give diamond 5".
            map.put("{arg0}", fullArgs.toString());
        } else {
            // {arg0} is always present, even with no arguments, so getFullArgs() never returns
            // null.
            map.put("{arg0}", "");
        }

        // {arg1}, {arg2}, etc. = individual arguments
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{arg" + (i + 1) + "}";
            // Placeholders are 1-based here, so args[0] becomes {arg1}. A null element maps to ""
            // rather than being left out.
            map.put(placeholder, args[i] != null ? args[i] : "");
        }

        // Fill remaining placeholders with empty strings for unused argument
        // placeholders
        for (int i = args.length; i < 10; i++) { // Up to {arg10}
            // Unused slots up to {arg10} map to "", so a template using {arg3} with only two
            // arguments loses the placeholder instead of showing it literally. With more than ten
            // arguments the loop above has already added {arg11} and beyond.
            String placeholder = "{arg" + (i + 1) + "}";
            map.put(placeholder, "");
        }

        return map;
    }

    /**
     * Replaces all argument placeholders in the given text.
     * 
     * @param text The text containing placeholders
     * @return Text with placeholders replaced
     */
    public String replace(String text) {
        // Null and empty text come back unchanged, so a null template stays null rather than
        // becoming "".
        if (text == null || text.isEmpty()) {
            return text;
        }

        String result = text;

        // Replace all placeholders
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // String.replace is literal, not regex. Keys include both braces, so "{arg1}" never
            // matches inside "{arg10}", whatever order the entries come in.
            result = result.replace(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Gets a specific argument by index.
     * 
     * @param index The argument index (0-based)
     * @return The argument value, or null if index is out of bounds
     */
    public String getArg(int index) {
        if (index >= 0 && index < args.length) {
            return args[index];
        }
        return null;
    }

    /**
     * Gets the number of arguments.
     * 
     * @return The argument count
     */
    public int getArgCount() {
        return args.length;
    }

    /**
     * Gets all arguments as an array.
     * 
     * @return The arguments array
     */
    public String[] getArgs() {
        return args;
    }

    /**
     * Gets the full arguments string ({arg0} value).
     * 
     * @return All arguments joined with spaces
     */
    public String getFullArgs() {
        // Never null, because buildPlaceholders always stores {arg0}.
        return placeholders.get("{arg0}");
    }

    /**
     * Checks if any arguments were provided.
     * 
     * @return true if at least one argument exists
     */
    public boolean hasArgs() {
        return args.length > 0;
    }

    /**
     * Gets all placeholders as a copy of the map.
     * Useful for debugging or custom placeholder processing.
     * 
     * @return Copy of placeholder map
     */
    public Map<String, String> getPlaceholders() {
        // A copy is returned, so callers cannot change the map that replace() reads.
        return new HashMap<>(placeholders);
    }

    /**
     * Static helper to parse arguments and get a parser.
     * 
     * @param args The command arguments
     * @return A new ArgumentParser
     */
    public static ArgumentParser parse(String[] args) {
        return new ArgumentParser(args);
    }

    /**
     * Static helper to replace placeholders without creating a parser.
     * Useful for one-off replacements.
     * 
     * @param text The text containing placeholders
     * @param args The command arguments
     * @return Text with placeholders replaced
     */
    public static String replacePlaceholders(String text, String[] args) {
        // This check runs before a parser is built, so null or empty text costs no map
        // construction.
        if (text == null || text.isEmpty()) {
            return text;
        }

        ArgumentParser parser = new ArgumentParser(args);
        return parser.replace(text);
    }
}
