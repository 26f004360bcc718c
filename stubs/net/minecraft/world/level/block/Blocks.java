// Stand-in for the host (Minecraft): the blocks the mod names.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block("air");
    public static final Block f_50081_ = new Block("torch");
    public static final Block f_50082_ = new Block("wall_torch");
}
