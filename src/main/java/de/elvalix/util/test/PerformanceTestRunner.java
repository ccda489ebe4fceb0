/*
 * Runs registered PerformanceTest objects repeatedly and logs statistics of what they recorded.
 * For each run, start calls the before-run hook, run(test), the after-run hook and a pausing
 * memory clean on every test in a copied list, and can reshuffle the copy between runs. run(test)
 * repeats the test's run for the configured number of iterations, recording wall duration, thread
 * CPU time and heap growth each time. After all runs, printResult and logCsv reduce each metric
 * list to average, minimum, maximum and sample standard deviation.
 */
package de.elvalix.util.test;

import de.elvalix.util.StopWatch;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformanceTestRunner
{
    private static final boolean DEBUG  = false;

    private static final Log     LOG    = LogFactory
                                                .getLog(PerformanceTestRunner.class);

    private final int            iterations;
    /**
     * Used only in the summary header; start(int, boolean) overwrites it, and start() reuses the
     * last value, which is 1 until then.
     */
    private int                  runs;

    private final List<PerformanceTest> tests;

    /**
     * Creates new Test-Runner that can run one or more {@link PerformanceTest}s.
     * 
     * @param iterations how often to re-run the inner loop of each test.
     */
    public PerformanceTestRunner(final int iterations)
    {
        this.iterations = iterations;
        this.tests = new ArrayList<PerformanceTest>();
        this.runs = 1;
    }

    /**
     * Add test to be run.
     * 
     * @param test to be run
     */
    public void addTest(final PerformanceTest test)
    {
        this.tests.add(test);
    }

    /**
     * Requests collection twenty times, since System.gc is only a hint. With sleep, it also waits
     * half a second, and if interrupted it restores the interrupt flag instead of dropping it.
     */
    private void cleanMemory(final boolean sleep)
    {
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        if (sleep)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Arithmetic mean of the values as doubles; an empty list gives 0/0, which is NaN.
     */
    private Double getAvg(final List<? extends Number> vals)
    {
        double tmp = 0;
        for (final Number v : vals)
        {
            tmp += v.doubleValue();
        }
        return tmp / vals.size();
    }

    /**
     * Sample standard deviation dividing by n-1, e.g. 2, 4, 6 have mean 4, squared deviations
     * 4+0+4=8, 8/2=4, root 2; zero or one value returns 0.
     */
    private Double getDev(final List<? extends Number> vals)
    {
        if (vals.size() <= 1)
        {
            return 0.0;
        }

        final double avg = getAvg(vals);
        double sum = 0;
        for (final Number v : vals)
        {
            sum += Math.pow(v.doubleValue() - avg, 2);
        }

        sum /= vals.size() - 1;
        return Math.sqrt(sum);
    }

    /**
     * Starts from the most negative finite double so any finite value replaces it; an empty list
     * returns -Double.MAX_VALUE.
     */
    private Double getMax(final List<? extends Number> vals)
    {
        double r = -Double.MAX_VALUE;
        for (final Number v : vals)
        {
            if (v.doubleValue() > r)
            {
                r = v.doubleValue();
            }
        }
        return r;
    }

    /**
     * Mirror of getMax; an empty list returns Double.MAX_VALUE.
     */
    private Double getMin(final List<? extends Number> vals)
    {
        double r = Double.MAX_VALUE;
        for (final Number v : vals)
        {
            if (v.doubleValue() < r)
            {
                r = v.doubleValue();
            }
        }
        return r;
    }

    private void printResult()
    {
        LOG.info("######################");
        LOG.info(String.format(" Total Result:  runs=%1$d, iterations=%2$d",
                this.runs, this.iterations));
        LOG.info("######################");
        // Positional indexes let the metric key, passed as the sixth argument, lead the line.
        final String statMsg = "%6$s %1$s: avg=%2$f, min=%3$f, max=%4$f, dev=%5$f";
        for (final PerformanceTest test : this.tests)
        {
            final Map<String, List<Number>> metrics = test.getMetrics();
            for (final Map.Entry<String, List<Number>> entry : metrics
                    .entrySet())
            {
                LOG.info(String.format(statMsg, test.getName(),
                        getAvg(entry.getValue()), getMin(entry.getValue()),
                        getMax(entry.getValue()), getDev(entry.getValue()),
                        entry.getKey()));
            }
        }
    }

    private void logCsv()
    {
        // Header columns come only from the first test's keys, so columns match other rows when
        // every test recorded the same keys in the same order; an empty test list throws here.
        final Map<String, List<Number>> metrics = this.tests.get(0)
                .getMetrics();
        final StringBuilder header = new StringBuilder("Test;");
        for (Map.Entry<String, List<Number>> entry : metrics.entrySet())
        {
            appendCsvCell(header, entry.getKey() + " (avg)");
            appendCsvCell(header, entry.getKey() + " (min)");
            appendCsvCell(header, entry.getKey() + " (max)");
            appendCsvCell(header, entry.getKey() + " (dev)");
        }
        LOG.info(header);

        for (final PerformanceTest test : this.tests)
        {
            final Map<String, List<Number>> m = test.getMetrics();
            final StringBuilder r = new StringBuilder();
            appendCsvCell(r, test.getName());
            for (final Map.Entry<String, List<Number>> entry : m.entrySet())
            {
                appendCsvCell(r, getAvg(entry.getValue()));
                appendCsvCell(r, getMin(entry.getValue()));
                appendCsvCell(r, getMax(entry.getValue()));
                appendCsvCell(r, getDev(entry.getValue()));
            }
            LOG.info(r);
        }
    }

    private void appendCsvCell(final StringBuilder sb, final Number value)
    {
        // Numbers are written with %f, six decimals in the default locale; each cell, including
        // the last, ends with a semicolon.
        appendCsvCell(sb, String.format("%1$f", value));
    }

    private void appendCsvCell(final StringBuilder sb, final String value)
    {
        sb.append(value);
        sb.append(";");
    }

    protected void run(final PerformanceTest test) throws Exception
    {
        LOG.info("Running test: " + test.getName());

        StopWatch w = new StopWatch();
        long total = 0;
        ThreadMXBean tm = ManagementFactory.getThreadMXBean();
        MemoryMXBean mm = ManagementFactory.getMemoryMXBean();
        for (int c = 0; c < this.iterations; c++)
        {
            test.onSetUpBeforeIteration();
            // Collects without pausing before each iteration so the heap reading starts from a
            // reduced baseline.
            cleanMemory(false);
            // Start readings are stored negated so adding the end reading yields the difference,
            // e.g. -1000 plus 4000 gives 3000 ns; heap growth can be negative if a collection
            // happens during run.
            final long cpuTime = -tm.getCurrentThreadCpuTime();
            final long memory = -mm.getHeapMemoryUsage().getUsed();
            w.reset();
            test.run();
            final long duration = w.getDuration();
            // Each iteration appends one value per key, so lists keep growing across runs and the
            // statistics cover all runs together.
            test.addMeasurement("Duration", duration);
            test.addMeasurement("CPU", cpuTime + tm.getCurrentThreadCpuTime());
            test.addMeasurement("MEM", memory + mm.getHeapMemoryUsage().getUsed());
            total += duration;
            test.onTearDownAfterIteration();
        }
        LOG.info("Test=" + test.getName() + " took " + total);
    }

    /**
     * Shuffles tests.
     */
    public void shuffle()
    {
        Collections.shuffle(this.tests);
    }

    /**
     * Runs all tests using the current number of runs (one by default).
     */
    public void start() throws Exception
    {
        start(this.runs, false);
    }

    /**
     * Re-run complete test-suite {@code runs} times.
     * 
     * @param runs
     * @param shuffle if {@code true}, tests are shuffled after each run.
     */
    public void start(final int runs, final boolean shuffle) throws Exception
    {
        this.runs = runs;

        // Iterating a copy lets shuffling reorder runs without changing this.tests, whose order
        // the reports follow.
        final List<PerformanceTest> t = new ArrayList<PerformanceTest>(this.tests);
        for (int i = 0; i < this.runs; i++)
        {
            for (final PerformanceTest test : t)
            {
                test.onSetUpBeforeRun();
                run(test);
                test.onTearDownAfterRun();
                // Collects and pauses after every test before the next one starts.
                cleanMemory(true);
            }
            if (shuffle)
            {
                Collections.shuffle(t);
            }
        }
        printResult();
        logCsv();
    }
}
