/*
 * Exercises FinalizerWatcher only through the platform MBean server, as a JMX client would. The
 * test takes a baseline count, creates five finalizable objects, and checks the count and the
 * printed output. It then drops the objects and loops garbage collection and finalization until
 * all five have finalized. The printing operations write to System.out, so a helper swaps in a
 * buffer for each call, and the MBean is unregistered in finally so the name is free for a later
 * registration.
 */
package de.elvalix.util.test.finalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class FinalizerWatcherTest
{
    /**
     * Counts finalize calls; it is static and atomic because finalize runs on the JVM's finalizer
     * thread, not the test thread.
     */
    private static final AtomicInteger FINALIZED = new AtomicInteger();

    public static final class Finalizable
    {
        @Override
        protected void finalize()
        {
            FINALIZED.incrementAndGet();
        }
    }

    private static String printed(final MBeanServer server, final ObjectName name, final String operation,
            final Object[] params, final String[] signature) throws Exception
    {
        // Keeps the old stream so that finally restores it even if invoke throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            server.invoke(name, operation, params, signature);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void countsPrintsAndRunsFinalizersThroughTheMBeanServer() throws Exception
    {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName("de.elvalix.util.test.finalizer:type=FinalizerWatcher");
        server.registerMBean(new FinalizerWatcher(), name);
        final String count = "NumberOfObjectsThatMightGetFinalizedOneDay";
        try
        {
            // Other objects with finalizers may already exist in the JVM, so later counts are
            // compared against this baseline with >=.
            final int before = (Integer) server.getAttribute(name, count);
            List<Finalizable> objects = new ArrayList<Finalizable>();
            for (int i = 0; i < 5; i++)
            {
                objects.add(new Finalizable());
            }
            final int made = (Integer) server.getAttribute(name, count);
            assertTrue(made >= before + 5);

            final String className = Finalizable.class.getName();
            final String classes = printed(server, name, "printUniqueClassesWithFinalizers", null, null);
            // The class appears exactly once because printUniqueClassesWithFinalizers collects
            // classes in a set before printing.
            assertEquals(1, Arrays.stream(classes.split("\\R")).filter(className::equals).count());
            final String objectLines = printed(server, name, "printObjectsThatMightGetFinalizedOneDay",
                    new Object[] { true }, new String[] { "boolean" });
            // Object's toString gives class name, @ and a hash, so lines with that prefix are the
            // Finalizable objects; fast mode keeps them because none is marked finalized yet.
            assertTrue(Arrays.stream(objectLines.split("\\R")).filter(l -> l.startsWith(className + "@")).count() >= 5);

            // Dropping the list leaves the five objects unreachable, so a collection can queue
            // them for finalization.
            objects = null;
            // System.gc and runFinalization are only requests, so up to 50 rounds are tried,
            // stopping once five finalizers have run.
            for (int i = 0; i < 50 && FINALIZED.get() < 5; i++)
            {
                server.invoke(name, "collectGarbage", null, null);
                server.invoke(name, "runFinalizers", null, null);
            }
            assertEquals(5, FINALIZED.get());
            // Once the five have run their finalizers, the count must fall below the value
            // measured right after creating them.
            assertTrue((Integer) server.getAttribute(name, count) < made);
        }
        finally
        {
            server.unregisterMBean(name);
        }
    }
}
