/*
 * Drives the deepdive thread-snapshot collector through a simulated agent and checks what it sends
 * and how its parts behave. A slow checkout runs on the test thread, and the test reads back the
 * Instance observation, whose decompressed snapshot text has five lines per snapshot: timestamp,
 * thread id, thread name, state and frames. Another test builds snapshots from live ThreadInfo and
 * checks that the compressor's plain and deflated forms round-trip. The remaining tests set
 * DeepdiveCollectionStats fields directly to trace the adaptive interval, toggle the collection
 * switch property, and read the thread user time.
 */
package oracle.apmaas.agent.runtime.deepdive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.common.agentToEngine.deepdive.utility.CustomThreadState;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Deepdive job 1: thread snapshots of in-flight requests, compressed into their instances; the compression of
 * snapshots and the collector's adaptive interval.
 */
public class DeepdiveSnapshotsTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own
     * SimulatorTestSupport and its own agentProperties map.
     */
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void slowRequestCarriesCappedSnapshotsOfItsThread() throws Exception
    {
        // Both properties go into the map before startAgent, so the agent starts with a 50 ms
        // collection interval and a cap of 4 snapshots for one instance.
        m_sim.agentProperties.put("oracle.apmaas.agent.deepdive.collectionInterval", "50");
        m_sim.agentProperties.put("oracle.apmaas.agent.deepdive.maxAllowedSnapshotsPerInstance", "4");
        AgentInstance agent = m_sim.startAgent("snaphost");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("snaphost"));
        // A 900 ms payment delay keeps the checkout in flight across many collection rounds. The
        // checkout runs on this test thread, which is why each snapshot below must carry this
        // thread's id and name.
        shop.paymentDelay = 900;
        shop.checkout(agent, false);

        // Waits up to 10 s for one Instance observation and takes its JSON.
        JsonNode instance = m_sim.waitForObservations(agent, "Instance", 1, 10000).get(0).json;
        JsonNode snapshotData = instance.path("snapshotData");
        assertEquals("JAVA_DEFLATER_BEST_SPEED", snapshotData.path("compressionAlgorithmUsed").asText());
        String[] lines = Compression.decompress(snapshotData.path("compressedSnapshots").asText()).split("\n");
        // Every snapshot is five lines, so the line count must be an exact multiple of five and
        // must equal the totalSnapshots count in the metadata.
        int snapshots = lines.length / 5;
        assertEquals(5 * snapshots, lines.length);
        assertEquals(snapshots, instance.path("metaData").path("totalSnapshots").asInt());
        // one every 50 ms would give some 18; the cap of 4 thins them out and spaces them further apart
        assertTrue(snapshots + " snapshots", snapshots >= 2 && snapshots <= 4);
        // The last snapshot's timeStamp line sits five lines before the end of the text.
        long first = Long.parseLong(lines[0].substring("timeStamp:".length()));
        long last = Long.parseLong(lines[lines.length - 5].substring("timeStamp:".length()));
        // Even after thinning to the cap, the kept snapshots must span at least 400 ms of the 900
        // ms request rather than bunching at its start.
        assertTrue("snapshots from " + first + " to " + last, last - first >= 400);
        int sleeping = 0;
        for (int i = 0; i < lines.length; i += 5) {
            assertEquals("threadId:" + Thread.currentThread().getId(), lines[i + 1]);
            assertEquals("threadName:" + Thread.currentThread().getName(), lines[i + 2]);
            // Frames are joined by '|', so a leading '|' means the frame is not the top one: both
            // the shop's checkout and this test method must appear below the top of every
            // snapshot.
            assertTrue(lines[i + 4], lines[i + 4].contains("|" + SimulatorHost.Shop.class.getName() + ".checkout(SimulatorHost.java:"));
            assertTrue(lines[i + 4], lines[i + 4].contains("|" + getClass().getName() + ".slowRequestCarriesCappedSnapshotsOfItsThread("));
            // Counts snapshots that show the thread TIMED_WAITING with Thread.sleep as its top
            // frame, which is where the payment delay is spent.
            sleeping += lines[i + 3].equals("threadState:TIMED_WAITING") && lines[i + 4].startsWith("stackFrames:java.lang.Thread.sleep(") ? 1 : 0;
        }
        assertTrue("snapshots of the thread sleeping in the payment call", sleeping > 0);
    }

    @Test
    public void snapshotsCompressToTheirTextAndBack() throws Exception
    {
        // The latch parks the helper thread in WAITING until the finally block releases it, so its
        // state and stack stay fixed while they are captured.
        CountDownLatch stop = new CountDownLatch(1);
        // The thread name holds non-ASCII characters to check that they survive both the text form
        // and compression.
        Thread payment = new Thread(() -> {
            try {
                stop.await();
            } catch (InterruptedException e) {
                // ends
            }
        }, "Zahlung-\u20ac-\u00fc");
        payment.start();
        try {
            ThreadInfo waiting;
            // Polls until the helper has reached WAITING. The 500 is the maximum stack depth
            // getThreadInfo returns.
            do {
                waiting = ManagementFactory.getThreadMXBean().getThreadInfo(payment.getId(), 500);
            } while (waiting.getThreadState() != Thread.State.WAITING);
            ThreadInfo running = ManagementFactory.getThreadMXBean().getThreadInfo(Thread.currentThread().getId(), 500);
            List<Object[]> snapshots = new ArrayList<Object[]>();
            // Each snapshot is an Object array of a timestamp and a DeepdiveThreadInfo, and the
            // output keeps the order of this list.
            snapshots.add(new Object[] { 1000L, new DeepdiveThreadInfo(waiting, CustomThreadState.STATE.WAITING) });
            snapshots.add(new Object[] { 1250L, new DeepdiveThreadInfo(running, CustomThreadState.STATE.RUNNABLE) });

            DeepdiveSnapshotCompressor compressor = new DeepdiveSnapshotCompressor();
            String plain = compressor.getOptimizedSnapshots(snapshots, Compression.CompressionAlgorithm.NO_COMPRESSION);
            // The limit -1 keeps trailing empty strings, so lines[10] being empty shows that the
            // text ends with a newline after the two five-line snapshots.
            String[] lines = plain.split("\n", -1);
            assertEquals(Arrays.asList("timeStamp:1000", "threadId:" + payment.getId(), "threadName:Zahlung-\u20ac-\u00fc", "threadState:WAITING"),
                         Arrays.asList(lines).subList(0, 4));
            assertEquals(Arrays.asList("timeStamp:1250", "threadId:" + Thread.currentThread().getId(), "threadName:" + Thread.currentThread().getName(),
                                       "threadState:RUNNABLE"), Arrays.asList(lines).subList(5, 9));
            assertEquals("", lines[10]);
            // The frames line is compared frame by frame with the captured stack.
            assertFrames(waiting.getStackTrace(), lines[4]);
            assertFrames(running.getStackTrace(), lines[9]);

            String deflated = compressor.getOptimizedSnapshots(snapshots, Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED);
            // The deflated text must be shorter than the plain text, and decompressing it must
            // give back exactly the plain text.
            assertTrue(deflated.length() < plain.length());
            assertEquals(plain, Compression.decompress(deflated));
            // An empty list gives an empty string, even when deflate is requested.
            assertEquals("", compressor.getOptimizedSnapshots(new ArrayList<Object[]>(), Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED));
        } finally {
            // Releasing the latch ends the helper thread even when an assertion above fails.
            stop.countDown();
        }
    }

    /**
     * Checks a stackFrames line against a captured stack. The '|'-separated frames must have the
     * same count and order, and each must start with class.method(. The rest of each frame, such
     * as file and line, is not compared.
     */
    private static void assertFrames(StackTraceElement[] stack, String line)
    {
        String[] frames = line.substring("stackFrames:".length()).split("\\|");
        assertEquals(line, stack.length, frames.length);
        for (int i = 0; i < stack.length; i++) {
            assertTrue(frames[i], frames[i].startsWith(stack[i].getClassName() + "." + stack[i].getMethodName() + "("));
        }
    }

    @Test
    public void collectionIntervalAdaptsToItsOverhead() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("adapthost");
        SimulatorTestSupport.inAgent(agent, () -> {
            DeepdiveCollectionStats stats = new DeepdiveCollectionStats();
            assertEquals(250, stats.m_currentSampleCollectionInterval);
            // decided once the threshold sample count (100) is reached
            assertFalse(reschedule(stats, 99, 50));
            assertEquals(250, stats.m_currentSampleCollectionInterval);
            // above 10 %: times the smallest power of 2 that brings the overhead under 10 % times it
            assertTrue(reschedule(stats, 100, 25));
            // At 25 % and 250 ms, doubling gives 12.5 % and quadrupling gives 6.25 %, which is
            // under 10 %, so the interval becomes 1000 ms.
            assertEquals(1000, stats.m_currentSampleCollectionInterval);
            // At 60 % and 1000 ms, times 4 gives 15 % and times 8 gives 7.5 %, so the interval
            // becomes 8000 ms.
            assertTrue(reschedule(stats, 100, 60));
            assertEquals(8000, stats.m_currentSampleCollectionInterval);
            // near the threshold: kept, halving would double the overhead past it
            assertFalse(reschedule(stats, 100, 8));
            assertEquals(8000, stats.m_currentSampleCollectionInterval);
            // above the configured interval and at most 3 %: halved
            assertTrue(reschedule(stats, 100, 2));
            assertEquals(4000, stats.m_currentSampleCollectionInterval);
            // Halves 4000 to 2000, 1000, 500 and then 250, and each step must report a reschedule.
            while (stats.m_currentSampleCollectionInterval > 250) {
                assertTrue(reschedule(stats, 100, 2));
            }
            // never below the configured interval
            assertFalse(reschedule(stats, 100, 2));
            assertEquals(250, stats.m_currentSampleCollectionInterval);
            return null;
        });
    }

    @Test
    public void collectionStartsAgainWhenItsSwitchIsRemoved() throws Exception
    {
        // Collection is switched off, then the property is removed. The executor that signal
        // returns is null while collection is off.
        String name = "oracle.apmaas.agent.deepdive.enableCollections";
        AgentInstance agent = m_sim.startAgent("switchhost");
        agent.setPropertyValue(name, "false");
        assertNull(signal(agent, name));
        // a time-windowed override ends: the property is removed, collection is on by default
        agent.unsetProperty(name);
        assertNotNull(signal(agent, name));
    }

    /** Signals the property's change, as a configuration update does; returns the collector's executor. */
    private static Object signal(AgentInstance agent, String name) throws Exception
    {
        return SimulatorTestSupport.inAgent(agent, () -> {
            GlobalDefinitions.signalPropertyValueChange(name);
            // Returns the collector's executor, so the caller can tell whether collection is
            // running after the change.
            return SingletonManager.getDeepdiveDataCollector().getExecuterServive();
        });
    }

    /**
     * ThreadData.getCurrentThreadUserTime is only required to be non-negative here.
     */
    @Test
    public void currentThreadUserTimeIsRead()
    {
        // the collector thread's user time, which the collection stats log reports
        assertTrue(ThreadData.getCurrentThreadUserTime() >= 0);
    }

    /** Past samples that took the given percentage of the last 10 s, then the collector's check. */
    private static boolean reschedule(DeepdiveCollectionStats stats, int samples, int percent)
    {
        // 10 s in nanoseconds. The percent of it becomes the past samples' collection time: 25
        // gives 2,500,000,000 ns.
        long duration = 10000000000L;
        // 99 samples stays below the threshold of 100, and 100 reaches it.
        stats.m_sampleCount = samples;
        stats.m_pastNSamplesCollectionTimeInNanoSec = duration / 100 * percent;
        // Backdates the window's start by 10 s, so the elapsed time the check measures is about 10
        // s and the overhead is about the given percent.
        stats.m_startTimeForThresholdCheck = System.nanoTime() - duration;
        return stats.isRescheduleDeepdiveCollectionTask();
    }
}
