// Stand-in for the game's version type, as a Minecraft server holds it.
package com.mojang.bridge.game;

public interface GameVersion {
    String getName();
}
