/*
 * Base class for a timed test: subclasses implement run and may override the four empty set-up and
 * tear-down hooks. Measurements are stored under string keys, and a runner reads them back through
 * getMetrics as a read-only view.
 */
package de.elvalix.util.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PerformanceTest
{
    private final String         name;
    /**
     * Keyed by metric name in first-insertion order, since the map is linked; each list gains one
     * value per addMeasurement call and is never cleared.
     */
    private Map<String, List<Number>> metrics;

    public PerformanceTest(final String name)
    {
        super();
        this.name = name;
        this.metrics = new LinkedHashMap<String, List<Number>>();
    }

    /**
     * Run the actual test.
     */
    public abstract void run() throws Exception;

    /**
     * @return the name of this test
     */
    public String getName()
    {
        return this.name;
    }

    protected void onSetUpBeforeRun() throws Exception
    {
        // empty
    }

    protected void onTearDownAfterRun() throws Exception
    {
        // empty
    }

    protected void onTearDownAfterIteration() throws Exception
    {
        // empty
    }

    protected void onSetUpBeforeIteration() throws Exception
    {
        // empty
    }

    public Map<String, List<Number>> getMetrics()
    {
        return Collections.unmodifiableMap(this.metrics);
    }

    /**
     * Looks up the list for key and creates and stores it on first use, so the key's position is
     * fixed by its first measurement.
     */
    protected void addMeasurement(final String key, final Number value)
    {
        List<Number> vals = this.metrics.get(key);
        if (vals == null)
        {
            vals = new ArrayList<Number>();
            this.metrics.put(key, vals);
        }
        vals.add(value);
    }
}
