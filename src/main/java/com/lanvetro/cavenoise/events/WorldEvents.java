/*
 * Forwards a torch flicker request for a player to the event package's triggerFlickerAt, using the
 * position from m_20183_ and the value 6, only when m_9236_ yields a ServerLevel.
 */
package com.lanvetro.cavenoise.events;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Compatibility facade.
 *
 * <p>Real implementation lives in {@link com.lanvetro.cavenoise.event.WorldEvents#triggerFlickerAt(ServerLevel, net.minecraft.core.BlockPos, int)}.</p>
 */
@Deprecated
public final class WorldEvents {

    private WorldEvents() {}

    public static void startTorchFlicker(ServerPlayer player) {
        // Any Throwable is swallowed, so a failed flicker does nothing visible to the caller.
        try {
            if (player == null) return;
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                com.lanvetro.cavenoise.event.WorldEvents.triggerFlickerAt(serverLevel, player.m_20183_(), 6);
            }
        } catch (Throwable ignored) {
        }
    }
}
