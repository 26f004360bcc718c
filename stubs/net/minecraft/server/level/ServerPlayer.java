// Stand-in for the host (Minecraft): a player in a level.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    /**
     * Random per instance here, whereas Minecraft takes a player's UUID from its profile.
     */
    public final java.util.UUID uuid = java.util.UUID.randomUUID();
    public final ServerLevel level;
    public Vec3 position;
    public int permissionLevel;

    public ServerPlayer(ServerLevel level) {
        this.level = level;
    }

    public double m_20186_() {
        return position.y;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public Level m_9236_() {
        return level;
    }
}
