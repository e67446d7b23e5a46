// Stand-in for a Minecraft server's version: the system property minecraft.version, 1.16.5 when unset.
package net.minecraft.server.v1_16_R3;

import com.mojang.bridge.game.GameVersion;

public class MinecraftVersion implements GameVersion {
    public static GameVersion a() {
        return new MinecraftVersion();
    }

    @Override
    public String getName() {
        return System.getProperty("minecraft.version", "1.16.5");
    }
}
