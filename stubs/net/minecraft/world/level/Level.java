// Stand-in for the host (Minecraft): the supertype of ServerLevel.
package net.minecraft.world.level;

public class Level {
}
