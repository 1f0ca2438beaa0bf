/*
 * Immutable result of owner lookup; a null plugin name means no owning plugin was found.
 */
package com.dorvito.cmdfx.resolver;

public final class ResolvedOwner {
    private final String pluginName;

    public ResolvedOwner(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
