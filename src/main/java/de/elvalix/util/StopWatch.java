package de.elvalix.util;

/**
 * Measures the time since it was created or last reset, in milliseconds.
 */
public class StopWatch
{
    private long start;

    public StopWatch()
    {
        reset();
    }

    public void reset()
    {
        this.start = System.nanoTime();
    }

    /**
     * @return milliseconds since creation or the last reset
     */
    public long getDuration()
    {
        return (System.nanoTime() - this.start) / 1000000;
    }
}
