/*
 * Drives the mod end to end through the standin.Server console. Each test may write settings
 * lines, starts a server, then issues console lines and checks the log lines, the block states and
 * the settings file. Torches sit at y -40 along z 0, so a position in the log reads like
 * "1,-40,0". Ticks run in batches such as "tick 60" so that flickers end and torches are restored
 * before the checks.
 */
package com.lanvetro.cavenoise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetro.cavenoise.event.WorldEvents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

/** Each test loads the mod from target/classes through the stand-in server, as Forge would load it. */
class CaveNoiseTest {
    /**
     * JUnit gives each test a fresh folder, so no settings file carries over between tests.
     */
    @TempDir
    Path gameDir;
    Server server;

    /**
     * Must run before any other helper, since they all use server. With no settings no file is
     * written, and loading the mod writes the defaults file itself.
     */
    private void start(String... settings) throws Exception {
        if (settings.length > 0) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.write(gameDir.resolve("config/cavenoise.properties"), List.of(settings));
        }
        server = new Server(gameDir, Path.of("target/classes"));
    }

    // Runs console lines and returns what they printed.
    private List<String> run(String... lines) throws Exception {
        server.log.clear();
        for (String line : lines) server.run(line);
        // Copied because the next call clears server.log.
        return List.copyOf(server.log);
    }

    // Places torches at these x offsets along z = 0, y = -40.
    private void torches(int... xs) throws Exception {
        for (int x : xs) server.run("setblock " + x + " -40 0 torch");
    }

    private boolean isTorch(int x) {
        return server.level.m_8055_(new BlockPos(x, -40, 0)).m_60734_() == Blocks.f_50081_;
    }

    private static long count(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).count();
    }

    // The positions that were switched off.
    private static long switchedOff(List<String> lines) {
        // A block-change line reads "t=<time> <x,y,z> <old> -> <new>", so word 1 is the position;
        // distinct counts a torch that goes off more than once during a flicker only once.
        return lines.stream().filter(l -> l.endsWith("-> air")).map(l -> l.split(" ")[1]).distinct().count();
    }

    @Test
    void loadingRegistersBothCommandsAndWritesDefaultSettings() throws Exception {
        start();
        assertEquals(List.of("op <- No torches found nearby to flicker.", "result 0", "op <- No torches found nearby to blackout.", "result 0"),
                run("player op 0 -40 0 2", "as op torchflickertest", "as op blackouttest"));
        Properties settings = new Properties();
        settings.load(Files.newBufferedReader(gameDir.resolve("config/cavenoise.properties")));
        // 12 integer keys plus depthMultiplier make 13.
        assertEquals(13, settings.size());
        assertEquals("100", settings.getProperty("flickerFrequency"));
    }

    @Test
    void torchFlickerTestFlickersUpToCountAndRestoresEveryTorch() throws Exception {
        start();
        torches(-2, -1, 1, 2, 3);
        // The player stands in block 0,-40,0. The count 3 limits the flicker to three of the five
        // torches, and 60 ticks let each flicker end.
        List<String> lines = run("player op 0.5 -40 0.5 2", "as op torchflickertest 3", "tick 60");
        assertTrue(lines.containsAll(List.of("op <- Triggered torch flicker test (3 torches) at 0,-40,0", "result 3")), lines.toString());
        assertEquals(3, switchedOff(lines));
        for (int x : new int[] {-2, -1, 1, 2, 3}) assertTrue(isTorch(x));
        // Without a count, the test expects every torch in range, here all five, to flicker.
        lines = run("as op torchflickertest", "tick 60");
        assertTrue(lines.contains("result 5"), lines.toString());
        assertEquals(5, switchedOff(lines));
    }

    @Test
    void blackoutTestPutsOutOneTorchATickForGood() throws Exception {
        start();
        torches(-3, 0, 5);
        // Torches at x -3 and 5 lie inside the default blackout radius 12, so all three are
        // counted.
        assertTrue(run("player op 0.5 -40 0.5 2", "as op blackouttest").contains("result 3"));
        for (int tick = 1; tick <= 3; tick++) {
            List<String> lines = run("tick");
            assertEquals(1, switchedOff(lines));
            assertEquals(1, count(lines, "sound"));
            assertEquals(2, count(lines, "particles"));
        }
        // Once all three are out nothing changes again, so no torch comes back.
        assertEquals(List.of(), run("tick 60"));
    }

    @Test
    void ambientFlickerStartsAtTheCheckForPlayersBelowTriggerYOnly() throws Exception {
        // blackoutFrequency=0 isolates ambient flicker. With the default triggerY 0, "deep" at y
        // -40 is below it and "high" at y 10 is above it.
        start("flickerFrequency=1", "blackoutFrequency=0");
        torches(1, 2);
        run("setblock 101 10 0 torch", "setblock 102 10 0 torch", "player deep 0.5 -40 0.5", "player high 100.5 10 0.5");
        // The test expects nothing in the first 200 ticks and some flicker within the next 10.
        assertEquals(List.of(), run("tick 200"));
        List<String> lines = run("tick 10");
        assertTrue(switchedOff(lines) > 0);
        // No line mentions x 101 or 102, so the high player's torches are never touched.
        assertTrue(lines.stream().allMatch(l -> l.contains(" 1,-40,0 ") || l.contains(" 2,-40,0 ")), lines.toString());
    }

    @Test
    void ambientBlackoutReachesTorchesOutsideTheFlickerRadius() throws Exception {
        start("flickerFrequency=1", "blackoutFrequency=1");
        // Torch 10 is beyond the default flicker radius 4 but inside the blackout radius 12.
        torches(2, 10);
        run("player deep 0.5 -40 0.5", "tick 203");
        assertFalse(isTorch(10));
    }

    @Test
    void franticFlickerKeepsTorchesFlickeringUntilStoppedOrTheOwnerLeaves() throws Exception {
        start();
        torches(-1, 1, 3);
        run("player owner 0.5 10 0.5");
        ServerPlayer owner = server.level.m_6907_().get(0);
        // Started directly with the owner's UUID while the owner stands far above the torches, at
        // y 10.
        WorldEvents.startFranticFor(server.level, new BlockPos(0, -40, 0), owner.uuid);
        for (int round = 0; round < 2; round++) {
            // Every torch is seen off at the end of some tick, again after any one flicker would end.
            java.util.Set<Integer> seenOff = new java.util.HashSet<>();
            for (int tick = 0; tick < 20; tick++) {
                run("tick");
                for (int x : new int[] {-1, 1, 3}) if (!isTorch(x)) seenOff.add(x);
            }
            assertEquals(3, seenOff.size());
            // A second round after 60 more ticks shows that the flickering carries on rather than
            // ending.
            run("tick 60");
        }
        WorldEvents.stopFranticFor(server.level, owner.uuid);
        // Stopping restores every torch at once, and the next 60 ticks bring no change.
        for (int x : new int[] {-1, 1, 3}) assertTrue(isTorch(x));
        assertEquals(List.of(), run("tick 60"));

        WorldEvents.startFranticFor(server.level, new BlockPos(0, -40, 0), owner.uuid);
        // The owner leaves after 8 ticks; one more tick is expected to end the flicker and restore
        // all three torches.
        run("tick 8", "leave owner", "tick");
        for (int x : new int[] {-1, 1, 3}) assertTrue(isTorch(x));
        assertEquals(List.of(), run("tick 60"));
    }

    @Test
    void facadeFlickersSixTorchesAroundThePlayer() throws Exception {
        start();
        torches(-4, -3, -2, -1, 1, 2, 3, 4);
        run("player p 0.5 -40 0.5");
        // The class in the events package is expected to flicker six of the eight torches around
        // the player.
        com.lanvetro.cavenoise.events.WorldEvents.startTorchFlicker(server.level.m_6907_().get(0));
        assertEquals(6, switchedOff(run("tick 60")));
    }

    @Test
    void settingsFromTheFileAreUsedAndUnparsableOnesKeepTheirDefault() throws Exception {
        // flickerRadius=1 leaves only torch 1 in range; blackoutRadius=wide falls back to 12, so
        // blackout finds both torches; the min toggle interval 5 is above the max 2.
        start("flickerRadius=1", "blackoutRadius=wide", "minToggleInterval=5", "maxToggleInterval=2");
        torches(1, 2);
        assertTrue(run("player op 0.5 -40 0.5 2", "as op torchflickertest").contains("result 1"));
        // A max toggle interval below the min gives the min between toggles.
        assertEquals(1, switchedOff(run("tick 60")));
        assertTrue(isTorch(1));
        assertTrue(run("as op blackouttest").contains("result 2"));
    }

    @Test
    void commandsRefuseLowPermissionBadCountsAndLeaveReplacedTorches() throws Exception {
        start();
        torches(1);
        run("player user 0.5 -40 0.5 1", "player op 0.5 -40 0.5 2");
        for (String command : new String[] {"torchflickertest", "blackouttest"}) {
            // At permission 1 both commands are hidden, so the dispatcher reports the first word
            // as unknown.
            assertEquals(List.of("error Unknown command or argument: " + command), run("as user " + command));
        }
        // Counts are checked against the range 1 to 64 before the command runs.
        assertEquals(List.of("error Integer must be from 1 to 64, found 0"), run("as op torchflickertest 0"));
        assertEquals(List.of("error Integer must be from 1 to 64, found 65"), run("as op torchflickertest 65"));
        // The flickering torch is replaced by stone at once; the test expects no later change, so
        // the flicker never puts a torch over the stone.
        run("as op torchflickertest 1", "setblock 1 -40 0 stone");
        assertEquals(List.of(), run("tick 60"));
    }
}
