/*
 * Drives three server-side torch effects from the level tick: short on/off flickers, per-player
 * frantic flickering, and blackouts that put out nearby torches one per tick. All state lives in
 * static maps keyed by ServerLevel, so each level's jobs advance only from that level's own
 * END-phase tick. Every 200 ticks a random roll per qualifying player may start flickers and,
 * deeper down, a blackout; the public methods start or stop the same effects on demand. Flickers
 * keep the torch's original state and write it back, while blackouts keep none.
 */
package com.lanvetro.cavenoise.event;

import com.lanvetro.cavenoise.config.WorldEventsConfig;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cavenoise", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WorldEvents {
    private static final int PLAYER_CHECK_INTERVAL = 200; // ticks between checks
    /**
     * Per level, at most one FlickerData per block position; processActiveFlickers toggles these,
     * and the frantic and stop code revert entries by ownerId.
     */
    private static final Map<ServerLevel, ConcurrentHashMap<BlockPos, FlickerData>> ACTIVE = new ConcurrentHashMap<>();
    // Frantic flicker events, tracked per player
    private static final Map<ServerLevel, ConcurrentHashMap<UUID, FranticData>> FRANTIC = new ConcurrentHashMap<>();
    /**
     * One shared generator for every roll, pick and shuffle below.
     */
    private static final Random RANDOM = new Random();
    // Active blackout jobs per level (server-side)
    private static final Map<ServerLevel, java.util.List<BlackoutData>> BLACKOUTS = new ConcurrentHashMap<>();

    /**
     * Only blocks whose type is in this list are collected, flickered or extinguished.
     */
    private static final List<Block> TORCH_BLOCKS = List.of(Blocks.f_50081_, Blocks.f_50082_);

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Handling only the END phase makes every tick-based schedule below advance once per game
        // tick; non-server levels are skipped because all state is keyed by ServerLevel.
        if (event.phase != TickEvent.Phase.END) return;
        Level level = event.level;
        if (!(level instanceof ServerLevel server)) return;

        long gameTime = server.m_46467_();

        // Process active flickers first (toggle blocks)
        processActiveFlickers(server, gameTime);

        // Periodically check players in caves
        if (gameTime % PLAYER_CHECK_INTERVAL == 0) {
            server.m_6907_().forEach(player -> {
                if (player == null) return;
                // Only consider players below configured Y threshold
                int triggerY = WorldEventsConfig.getTriggerY();
                if (player.m_20186_() > triggerY) return;

                // The chance per check is 1/frequency plus a depth bonus: frequency 20, triggerY 0
                // and m_20186_() of -30.4 give depthBelow 31, so with multiplier 0.001 the bonus
                // is 0.031 and rollProb 0.081; deeper players stop gaining once the bonus reaches
                // 0.05.
                double baseProb = 1.0 / WorldEventsConfig.getFlickerFrequency();
                int depthBelow = Math.max(0, triggerY - (int) Math.floor(player.m_20186_())); // how many blocks deeper than trigger
                double depthMultiplier = WorldEventsConfig.getDepthMultiplier();
                double bonus = Math.min(0.05, depthBelow * depthMultiplier); // cap the bonus to 5%
                double rollProb = baseProb + bonus;
                if (RANDOM.nextDouble() > rollProb) return;
                // Collect candidate torch blocks near player (small radius configurable)
                List<BlockPos> torchPositions = collectTorchesAround(server, player.m_20183_(), WorldEventsConfig.getFlickerRadius());
                if (torchPositions.isEmpty()) return;

                // Decide how many torches to flicker this event
                int count = WorldEventsConfig.getMinTorchesPerEvent() + RANDOM.nextInt(Math.max(1, WorldEventsConfig.getMaxTorchesPerEvent() - WorldEventsConfig.getMinTorchesPerEvent() + 1));
                count = Math.min(count, torchPositions.size());
                for (int i = 0; i < count; i++) {
                    // Removing each picked index draws without replacement, so no torch is started
                    // twice in one event.
                    int idx = RANDOM.nextInt(torchPositions.size());
                    BlockPos pos = torchPositions.remove(idx);
                    startFlicker(server, pos, gameTime);
                }
                // Blackout trigger: in very deep caves, occasionally schedule a cascade across all nearby torches
                try {
                    // Reached only after the flicker roll passed and torches were found, so a
                    // blackout needs both rolls; blackoutFreq 4 gives a 1 in 4 chance per such
                    // event and 0 or below disables it. Any exception here is swallowed, so the
                    // remaining players are still checked.
                    int blackoutTriggerY = WorldEventsConfig.getBlackoutTriggerY();
                    if ((int)Math.floor(player.m_20186_()) <= blackoutTriggerY) {
                        int blackoutFreq = WorldEventsConfig.getBlackoutFrequency();
                        if (blackoutFreq > 0 && RANDOM.nextInt(blackoutFreq) == 0) {
                            startBlackout(server, player.m_20183_(), gameTime);
                        }
                    }
                } catch (Throwable ignored) {}
            });
        }

        // Process frantic events per level
        var franticMap = FRANTIC.get(server);
        if (franticMap != null && !franticMap.isEmpty()) {
            // An explicit iterator lets finished entries be removed while walking the map.
            var franticIt = franticMap.entrySet().iterator();
            while (franticIt.hasNext()) {
                var franticEntry = franticIt.next();
                var data = franticEntry.getValue();
                if (data == null) continue;
                // stop if the owner is no longer in this level
                if (data.ownerId == null || server.m_8791_(data.ownerId) == null) {
                    // revert any flickers started by this owner
                    var activeForLevel = ACTIVE.get(server);
                    if (activeForLevel != null && !activeForLevel.isEmpty()) {
                        var it = activeForLevel.entrySet().iterator();
                        while (it.hasNext()) {
                            var e = it.next();
                            var fd = e.getValue();
                            // Flickers started by this owner are written back to originalState
                            // whether on or off, unlike the in-range cleanup below, and dropped so
                            // they stop toggling.
                            if (fd != null && fd.ownerId != null && fd.ownerId.equals(data.ownerId)) {
                                try { server.m_7731_(e.getKey(), fd.originalState, 2); } catch (Throwable ignored) {}
                                it.remove();
                            }
                        }
                    }
                    // stop frantic
                    franticIt.remove();
                    continue;
                }
                // nextTick is set one tick ahead after each scan, so a registered owner is
                // rescanned every tick around its stored center rather than the owner's current
                // position; only startFranticFor moves that center.
                if (gameTime < data.nextTick) continue;
                // Scan the flicker radius and start flickers for nearby torches
                int r = WorldEventsConfig.getFlickerRadius();
                List<BlockPos> torches = collectTorchesAround(server, data.center, r);
                // Remove any currently active flickers for this owner that are out of range so they revert smoothly.
                // A torch its flicker switched off is not found by the scan, so it is left to that flicker.
                java.util.Set<BlockPos> inRange = new java.util.HashSet<>(torches);
                var activeForLevel = ACTIVE.get(server);
                if (activeForLevel != null && !activeForLevel.isEmpty()) {
                    var it = activeForLevel.entrySet().iterator();
                    while (it.hasNext()) {
                        var e = it.next();
                        BlockPos pos = e.getKey();
                        FlickerData fd = e.getValue();
                        // Only entries tagged with this owner are reverted; flickers with a null
                        // owner, from random rolls or triggerFlickerAt, are left alone.
                        if (fd.ownerId != null && fd.ownerId.equals(data.ownerId) && !fd.currentlyOff && !inRange.contains(pos)) {
                            try { server.m_7731_(pos, fd.originalState, 2); } catch (Throwable ignored) {}
                            it.remove();
                        }
                    }
                }
                if (!torches.isEmpty()) {
                    // start flickers for every torch in range unless already active
                    for (BlockPos pos : torches) {
                        // check active map
                        ConcurrentHashMap<BlockPos, FlickerData> active = ACTIVE.computeIfAbsent(server, l -> new ConcurrentHashMap<>());
                        // Skipping positions already in ACTIVE keeps an ongoing flicker, owned or
                        // not, from having its toggle count and timing reset on every tick.
                        if (active.containsKey(pos)) continue;
                        startFlicker(server, pos, gameTime, data.ownerId);
                    }
                }
                // recheck on the next tick
                data.nextTick = gameTime + 1;
            }
        }

        // Process any active blackout jobs
        processBlackouts(server, gameTime);
    }

    /**
     * Advances each flicker in the level whose nextToggleTick has arrived: a due entry flips once,
     * spends one toggle, and is either rescheduled with a fresh random interval or removed. With
     * toggles 3 the torch goes off, on, off, and because the count reaches 0 while off,
     * originalState is written back before removal.
     */
    private static void processActiveFlickers(ServerLevel level, long gameTime) {
        ConcurrentHashMap<BlockPos, FlickerData> map = ACTIVE.get(level);
        if (map == null || map.isEmpty()) return;

        var it = map.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            FlickerData data = e.getValue();
            if (gameTime < data.nextToggleTick) continue;

            BlockPos pos = e.getKey();
            // Toggle state
            if (data.currentlyOff) {
                // turn back on
                BlockState current = level.m_8055_(pos);
                if (!current.m_60795_() && current.equals(data.originalState)) {
                    level.m_7731_(pos, data.originalState, 2);
                } else {
                    // if player replaced or destroyed, just restore original anyway (safety)
                    level.m_7731_(pos, data.originalState, 2);
                }
                data.currentlyOff = false;
            } else {
                // turn off
                BlockState current = level.m_8055_(pos);
                // A torch that no longer matches originalState ends its flicker here, skipping the
                // toggle count and any rescheduling.
                if (!current.equals(data.originalState)) {
                    it.remove(); // don't touch changed block
                    continue;
                }
                // While off the position holds the Blocks.f_50016_ state, which is not in
                // TORCH_BLOCKS, so scans in this level do not find it.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                data.currentlyOff = true;
            }

            data.togglesRemaining--;
            if (data.togglesRemaining <= 0) {
                // ensure last state is restored to original (if off, turn on)
                if (data.currentlyOff) {
                    level.m_7731_(pos, data.originalState, 2);
                }
                it.remove();
                continue;
            }

            // schedule next toggle in a short random interval
            int interval = WorldEventsConfig.getMinToggleInterval() + RANDOM.nextInt(Math.max(1, (WorldEventsConfig.getMaxToggleInterval() - WorldEventsConfig.getMinToggleInterval()) + 1));
            // Later intervals are min plus 0..(max - min) ticks; for example, min 2 and max 6 give
            // 2 to 6, and a max below min gives min.
            data.nextToggleTick = gameTime + interval;
        }

        // Dropping an emptied level map lets later ticks return at the early check, and
        // computeIfAbsent creates a fresh map when needed.
        if (map.isEmpty()) ACTIVE.remove(level);
    }

    /**
     * Only positions whose block is in TORCH_BLOCKS get an entry, and put replaces any existing
     * entry at pos. The toggle count follows the min plus 0..(max - min) rule, e.g. min 2 and max
     * 5 give 2 to 5, and the first flip comes one random interval after gameTime.
     */
    private static void startFlicker(ServerLevel level, BlockPos pos, long gameTime, UUID ownerId) {
        BlockState original = level.m_8055_(pos);
        if (!TORCH_BLOCKS.contains(original.m_60734_())) return; // safety

        // number of on/off toggles
        int toggles = WorldEventsConfig.getMinFlickerCount() + RANDOM.nextInt(Math.max(1, WorldEventsConfig.getMaxFlickerCount() - WorldEventsConfig.getMinFlickerCount() + 1));
        int firstInterval = WorldEventsConfig.getMinToggleInterval() + RANDOM.nextInt(Math.max(1, (WorldEventsConfig.getMaxToggleInterval() - WorldEventsConfig.getMinToggleInterval() + 1)));
        FlickerData data = new FlickerData(original, toggles, gameTime + firstInterval, ownerId);
        ACTIVE.computeIfAbsent(level, l -> new ConcurrentHashMap<>()).put(pos, data);
    }

    /**
     * A null ownerId means frantic processing and stopFranticFor never revert this flicker early.
     */
    private static void startFlicker(ServerLevel level, BlockPos pos, long gameTime) {
        startFlicker(level, pos, gameTime, null);
    }

    // ----- Blackout implementation -----
    private static final class BlackoutData {
        final java.util.List<BlockPos> positions; // torch positions to extinguish sequentially
        /**
         * Index into positions of the next torch to try; it grows by one per due tick.
         */
        int nextIndex;
        long nextExtinguishTick;
        BlackoutData(java.util.List<BlockPos> positions, int nextIndex, long nextExtinguishTick) {
            this.positions = positions; this.nextIndex = nextIndex; this.nextExtinguishTick = nextExtinguishTick;
        }
    }



    /**
     * Shuffles the torches found within the blackout radius so they go out in random order, and
     * queues a job whose first step runs on the next tick; several jobs may run side by side in
     * one level.
     */
    private static void startBlackout(ServerLevel level, BlockPos center, long gameTime) {
        if (level == null || center == null) return;
        int radius = WorldEventsConfig.getBlackoutRadius();
        java.util.List<BlockPos> torches = collectTorchesAround(level, center, radius);
        if (torches.isEmpty()) return;
        java.util.Collections.shuffle(torches, RANDOM);
        BlackoutData bd = new BlackoutData(torches, 0, gameTime + 1);
        BLACKOUTS.computeIfAbsent(level, l -> new java.util.ArrayList<>()).add(bd);
    }

    /**
     * Each due job tries one position per tick and advances nextIndex whether or not a torch is
     * still there, so a job of n positions started at tick T handles them at T+1..T+n and is
     * removed at T+n+1. A torch is swapped for Blocks.f_50016_ with a sound and two particle
     * bursts offset 0.5 on each axis; no original state is kept, so nothing writes it back.
     */
    private static void processBlackouts(ServerLevel level, long gameTime) {
        java.util.List<BlackoutData> list = BLACKOUTS.get(level);
        if (list == null || list.isEmpty()) return;

        java.util.Iterator<BlackoutData> it = list.iterator();
        while (it.hasNext()) {
            BlackoutData bd = it.next();
            if (bd == null) continue;
            if (gameTime < bd.nextExtinguishTick) continue;
            if (bd.nextIndex >= bd.positions.size()) { it.remove(); continue; }
            // extinguish next torch
            BlockPos pos = bd.positions.get(bd.nextIndex);
            bd.nextIndex++;
            try {
                BlockState original = level.m_8055_(pos);
                if (TORCH_BLOCKS.contains(original.m_60734_()) && level.m_8055_(pos).equals(original)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    level.m_5594_(null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 1.0F, 1.0F);
                    try {
                        double px = pos.m_123341_() + 0.5, py = pos.m_123342_() + 0.5, pz = pos.m_123343_() + 0.5;
                        level.m_8767_(ParticleTypes.f_123762_, px, py, pz, 8, 0.25, 0.25, 0.25, 0.01);
                        level.m_8767_(ParticleTypes.f_123755_, px, py, pz, 2, 0.35, 0.35, 0.35, 0.02);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            bd.nextExtinguishTick = gameTime + 1; // extinguish the following torch on the next tick
        }
        if (list.isEmpty()) BLACKOUTS.remove(level);
    }

    /**
     * Scans the full cube of side 2r+1 around center with the configured flicker radius, e.g. r 4
     * reads 9 by 9 by 9 = 729 positions; a negative radius is clamped to 0, so only center is
     * checked.
     */
    private static java.util.List<BlockPos> collectTorchesAround(ServerLevel level, BlockPos center) {
        java.util.List<BlockPos> found = new java.util.ArrayList<>();
        int r = Math.max(0, WorldEventsConfig.getFlickerRadius());
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    if (TORCH_BLOCKS.contains(state.m_60734_())) {
                        found.add(pos.m_7949_());
                    }
                }
            }
        }
        return found;
    }

    // torch collector with explicit radius
    private static java.util.List<BlockPos> collectTorchesAround(ServerLevel level, BlockPos center, int radius) {
        java.util.List<BlockPos> found = new java.util.ArrayList<>();
        // Same cube scan with the caller's radius; the list is in dx, dy, dz loop order and newly
        // allocated per call, so callers may remove from or shuffle it.
        int r = Math.max(0, radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    if (TORCH_BLOCKS.contains(state.m_60734_())) found.add(pos.m_7949_());
                }
            }
        }
        return found;
    }

    // ----- Frantic API -----
    private static final class FranticData {
        /**
         * Scan center, moved only by startFranticFor; nextTick is the earliest game tick of the
         * next scan.
         */
        BlockPos center;
        long nextTick;
        final UUID ownerId; // owning player
        FranticData(BlockPos center, long nextTick, UUID ownerId) {
            this.center = center; this.nextTick = nextTick; this.ownerId = ownerId;
        }
    }

    /**
     * A second call for the same playerId moves the center and reschedules the scan instead of
     * adding an entry, and any null argument does nothing; the first scan happens on the tick
     * after now.
     */
    public static void startFranticFor(net.minecraft.server.level.ServerLevel level, BlockPos center, UUID playerId) {
        if (level == null || playerId == null || center == null) return;
        var map = FRANTIC.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
        var data = map.get(playerId);
        long now = level.m_46467_();
        if (data == null) {
            data = new FranticData(center.m_7949_(), now + 1, playerId);
            map.put(playerId, data);
        } else {
            data.center = center.m_7949_();
            data.nextTick = now + 1;
        }
    }

    /**
     * Removes the player's registration and at once restores every flicker that player owns,
     * whether on or off, dropping empty per-level maps so the tick code returns early.
     */
    public static void stopFranticFor(net.minecraft.server.level.ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) return;
        // remove frantic registration
        var map = FRANTIC.get(level);
        if (map != null) {
            map.remove(playerId);
            if (map.isEmpty()) FRANTIC.remove(level);
        }
        // stop any active flickers owned by this player and restore their original state
        var activeForLevel = ACTIVE.get(level);
        if (activeForLevel != null && !activeForLevel.isEmpty()) {
            var it = activeForLevel.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                var fd = e.getValue();
                if (fd != null && fd.ownerId != null && fd.ownerId.equals(playerId)) {
                    try { level.m_7731_(e.getKey(), fd.originalState, 2); } catch (Throwable ignored) {}
                    it.remove();
                }
            }
            if (activeForLevel.isEmpty()) ACTIVE.remove(level);
        }
    }
	/**
	 * Starts unowned flickers on up to count distinct torches within the configured flicker radius
	 * and returns how many were started; it returns 0 when none are found, the level or center is
	 * null, or count is 0 or below.
	 */
	public static int triggerFlickerAt(ServerLevel level, BlockPos center, int count) {
		if (level == null || center == null) return 0;
		// collect nearby torches within flicker radius
		List<BlockPos> torchPositions = collectTorchesAround(level, center);
		if (torchPositions.isEmpty()) return 0;
		int pick = Math.min(count, torchPositions.size());
		int triggered = 0;
		long gameTime = level.m_46467_();
		for (int i = 0; i < pick; i++) {
			int idx = RANDOM.nextInt(torchPositions.size());
			BlockPos pos = torchPositions.remove(idx);
			startFlicker(level, pos, gameTime);
			triggered++;
		}
		return triggered;
	}

	/**
	 * The returned number comes from this scan of the blackout radius; startBlackout then builds
	 * its own shuffled list from a second scan of the same area.
	 */
	public static int triggerBlackoutAt(ServerLevel level, BlockPos center) {
		if (level == null || center == null) return 0;
		int radius = WorldEventsConfig.getBlackoutRadius();
		java.util.List<BlockPos> torches = collectTorchesAround(level, center, radius);
		if (torches.isEmpty()) return 0;
		startBlackout(level, center, level.m_46467_());
		return torches.size();
	}

    /**
     * togglesRemaining counts flips left, nextToggleTick is the game tick of the next flip, and
     * currentlyOff starts false so the first flip turns the torch off; ownerId is null for unowned
     * flickers and the player's id for frantic ones.
     */
    private static final class FlickerData {
        final BlockState originalState;
        int togglesRemaining;
        long nextToggleTick;
        boolean currentlyOff = false;
        final UUID ownerId;

        FlickerData(BlockState original, int toggles, long nextToggleTick, UUID ownerId) {
            this.originalState = original;
            this.togglesRemaining = toggles;
            this.nextToggleTick = nextToggleTick;
            this.ownerId = ownerId;
        }
    }
}
