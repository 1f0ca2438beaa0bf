/*
 * Checks a command's argument count against optional bounds, where a negative value means that
 * bound is unset. An exact count, when set, overrides the minimum and maximum, and the static
 * factories build each combination with the unused bounds set to -1.
 */
package com.dorvito.cmdfx.rule;

public class ArgumentConditions {
    private final int minArgs;
    private final int maxArgs;
    private final int exactArgs;

    public ArgumentConditions(int minArgs, int maxArgs, int exactArgs) {
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.exactArgs = exactArgs;
    }

    public boolean passes(int argCount) {
        // Exact wins over the range: new ArgumentConditions(1, 5, 2).passes(3) is false even
        // though 3 lies between 1 and 5.
        if (exactArgs >= 0) {
            return argCount == exactArgs;
        }
        // Both bounds are inclusive, so range(1, 3) accepts 1, 2 and 3 and rejects 0 and 4.
        if (minArgs >= 0 && argCount < minArgs) {
            return false;
        }
        if (maxArgs >= 0 && argCount > maxArgs) {
            return false;
        }
        return true;
    }

    /**
     * True when at least one bound is zero or more; none() reports false, and exact(0) reports
     * true.
     */
    public boolean hasConditions() {
        return minArgs >= 0 || maxArgs >= 0 || exactArgs >= 0;
    }

    public int getMinArgs() {
        return minArgs;
    }

    public int getMaxArgs() {
        return maxArgs;
    }

    public int getExactArgs() {
        return exactArgs;
    }

    public static ArgumentConditions none() {
        return new ArgumentConditions(-1, -1, -1);
    }

    public static ArgumentConditions exact(int count) {
        return new ArgumentConditions(-1, -1, count);
    }

    public static ArgumentConditions min(int count) {
        return new ArgumentConditions(count, -1, -1);
    }

    public static ArgumentConditions max(int count) {
        return new ArgumentConditions(-1, count, -1);
    }

    public static ArgumentConditions range(int min, int max) {
        return new ArgumentConditions(min, max, -1);
    }
}
