// Stand-in for the host (Minecraft): a level that keeps its blocks in a map and reports to `log` every
// block set, sound and particle, none of which is rendered.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    public long gameTime;
    public java.util.function.Consumer<String> log = line -> {};
    private final java.util.Map<BlockPos, BlockState> blocks = new java.util.HashMap<>();
    private final java.util.List<ServerPlayer> players = new java.util.ArrayList<>();

    public long m_46467_() {
        return gameTime;
    }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    /**
     * The flags are ignored, no neighbours are updated and true is always returned; Minecraft
     * applies the flags and can return false when nothing changed.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        log.accept("t=" + gameTime + " " + pos + " " + m_8055_(pos) + " -> " + state);
        blocks.put(pos, state);
        return true;
    }

    public java.util.List<ServerPlayer> m_6907_() {
        return players;
    }

    public ServerPlayer m_8791_(java.util.UUID id) {
        return players.stream().filter(p -> p.uuid.equals(id)).findFirst().orElse(null);
    }

    public void m_5594_(ServerPlayer except, BlockPos pos, String sound, SoundSource source, float volume, float pitch) {
        log.accept("t=" + gameTime + " " + pos + " sound " + sound);
    }

    /**
     * Returns the particle count; Minecraft returns how many players the particles were sent to.
     */
    public int m_8767_(String particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        log.accept("t=" + gameTime + " " + x + "," + y + "," + z + " particles " + particle + " x" + count);
        return count;
    }
}
