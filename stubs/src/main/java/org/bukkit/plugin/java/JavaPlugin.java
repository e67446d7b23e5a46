// Stand-in for the Bukkit API's JavaPlugin: the server enables a plug-in, then calls its onEnable().
package org.bukkit.plugin.java;

public abstract class JavaPlugin {
    private boolean enabled;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Unlike Bukkit: no onDisable.
        if (enabled)
            onEnable();
    }

    public void onEnable() {
    }
}
