package de.elvalix.util.test.finalizer;

/**
 * Standard JMX management interface. By convention the implementing class has the same name
 * without the MBean suffix and exposes these operations.
 */
public interface FinalizerWatcherMBean
{
    /**
     * Count objects that might still be finalized in the future.
     * 
     * @return number of objects that might get garbage collected and then finalized.
     */
    int getNumberOfObjectsThatMightGetFinalizedOneDay();

    /**
     * Writes all objects that might still be finalized in the future.
     * 
     * @param fast if true: only write objects that are not finalized yet.
     */
    void printObjectsThatMightGetFinalizedOneDay(boolean fast);

    /**
     * Writes used objects that <b>have</b> a finalizer.
     */
    void printUniqueClassesWithFinalizers();

    /**
     * Runs the finalizers.
     */
    void runFinalizers();

    /**
     * Collects garbage.
     */
    void collectGarbage();
}
