/*
 * Checks the continuity counter rules on one PID for both ContinuityChecker and
 * ImmediateContinuityChecker: wrap from 15 to 0, one allowed duplicate, a skipped value, a repeat
 * whose content differs, and a jump that the discontinuity indicator allows. The check helper
 * starts a checker, feeds it packets and stops it. It then waits for an empty task on
 * PacketExecutor, so queued work has had its turn before the recorded event levels are returned.
 */
package app.mpeg.ts.demux;

import static org.junit.Assert.assertEquals;

import app.concurrent.PacketExecutor;
import app.ts.TsPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import testsupport.Ts;

public class ContinuityCheckerTest {

    /** Feeds packets with the given counters on one PID and returns the error events' levels and counts. */
    private static List<Integer> check(ContinuityChecker checker, int... counters) throws Exception {
        // A thread-safe list, because events may be delivered from the executor thread while the
        // test thread reads.
        List<Integer> levels = new CopyOnWriteArrayList<>();
        checker.addListener(e -> levels.add(e.getIndex()));
        checker.run();
        for (int cc : counters) {
            checker.handlePacket(new TsPacket(Ts.packet(0x100, cc, false, 0xAB)));
        }
        checker.requestStop();
        // Blocks until an empty task on the shared executor has run, which gives earlier queued
        // work time to finish.
        PacketExecutor.executor.submit(() -> { }).get();
        return levels;
    }

    @Test
    public void counterRulesOnBothCheckers() throws Exception {
        for (ContinuityChecker checker : new ContinuityChecker[] {new ImmediateContinuityChecker(), new ContinuityChecker()}) {
            // 15 -> 0 wraps, 0 again is one duplicate, then 2 skips 1: one error, with start and stop events
            assertEquals(List.of(1, 3, 2), check(checker, 14, 15, 0, 0, 2));
            assertEquals(1, checker.getErrorCount());
        }
        ContinuityChecker twice = new ImmediateContinuityChecker();
        check(twice, 3, 3, 3);
        assertEquals("a second duplicate is an error", 1, twice.getErrorCount());
    }

    @Test
    public void sameCounterWithOtherContentIsAnError() throws Exception {
        ContinuityChecker checker = new ImmediateContinuityChecker();
        checker.handlePacket(new TsPacket(Ts.packet(0x100, 5, false, 1)));
        checker.handlePacket(new TsPacket(Ts.packet(0x100, 5, false, 2)));
        // The first packet on another PID is not compared with PID 0x100, so it adds no error.
        checker.handlePacket(new TsPacket(Ts.packet(0x101, 9, false, 2)));
        assertEquals(1, checker.getErrorCount());
    }

    @Test
    public void counterMayJumpAtADiscontinuity() throws Exception {
        ContinuityChecker checker = new ImmediateContinuityChecker();
        byte[] jump = Ts.packet(0x100, 9, false, 1, 0x80); // adaptation field with discontinuity_indicator
        // Sets adaptation_field_control to 3 and keeps counter 9, so the adaptation field with its
        // flag byte is read.
        jump[3] = 0x30 | 9;
        for (byte[] p : new byte[][] {Ts.packet(0x100, 3, false), jump, Ts.packet(0x100, 10, false)}) {
            checker.handlePacket(new TsPacket(p));
        }
        assertEquals(0, checker.getErrorCount());
    }
}
