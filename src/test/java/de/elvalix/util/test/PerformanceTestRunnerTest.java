/*
 * Checks PerformanceTestRunner with a test that counts its callbacks: three iterations per run and
 * two runs give six calls of run and of both iteration hooks, two calls of each run hook, and one
 * value per iteration in each of the three metrics.
 */
package de.elvalix.util.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PerformanceTestRunnerTest
{
    private static final class CountingTest extends PerformanceTest
    {
        /**
         * One counter per callback, read by the asserts after start returns.
         */
        int runs, beforeRun, afterRun, beforeIteration, afterIteration;

        CountingTest()
        {
            super("counting");
        }

        @Override
        public void run() throws InterruptedException
        {
            this.runs++;
            // The sleep gives each run a measurable duration; the check below accepts 5 ms or
            // more, leaving slack for timer granularity and the truncation of nanoseconds to whole
            // milliseconds.
            Thread.sleep(10);
        }

        @Override
        protected void onSetUpBeforeRun()
        {
            this.beforeRun++;
        }

        @Override
        protected void onTearDownAfterRun()
        {
            this.afterRun++;
        }

        @Override
        protected void onSetUpBeforeIteration()
        {
            this.beforeIteration++;
        }

        @Override
        protected void onTearDownAfterIteration()
        {
            this.afterIteration++;
        }
    }

    @Test
    public void runsEveryIterationOfEveryRunAndRecordsItsMetrics() throws Exception
    {
        final CountingTest test = new CountingTest();
        final PerformanceTestRunner runner = new PerformanceTestRunner(3);
        runner.addTest(test);
        // The runner is built with 3, and start(2, true) leads to 2 × 3 = 6 calls of run, as the
        // asserts below expect.
        runner.start(2, true);

        assertEquals(6, test.runs);
        assertEquals(2, test.beforeRun);
        assertEquals(2, test.afterRun);
        assertEquals(6, test.beforeIteration);
        assertEquals(6, test.afterIteration);
        // The metric names come back in the order Duration, CPU, MEM, and each list holds one
        // value per iteration, six in all.
        assertEquals(Arrays.asList("Duration", "CPU", "MEM"), new ArrayList<String>(test.getMetrics().keySet()));
        for (final List<Number> values : test.getMetrics().values())
        {
            assertEquals(6, values.size());
        }
        // each run() sleeps 10 ms, which the StopWatch must see
        for (final Number duration : test.getMetrics().get("Duration"))
        {
            assertTrue(duration.longValue() >= 5);
        }
    }
}
