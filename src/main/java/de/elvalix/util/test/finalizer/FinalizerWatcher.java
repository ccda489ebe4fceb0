package de.elvalix.util.test.finalizer;

import java.lang.ref.Reference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the objects that the JVM has registered for finalization: the unfinalized list of
 * java.lang.ref.Finalizer, read by reflection under its lock. That needs
 * {@code --add-opens java.base/java.lang.ref=ALL-UNNAMED}. Its caller registers it with an MBean
 * server.
 */
public class FinalizerWatcher implements FinalizerWatcherMBean
{
    /**
     * @param fast if true: leave out the entries that the JVM has marked finalized (next is itself).
     * @return the objects of the list.
     */
    private List<Object> getUnfinalized(final boolean fast)
    {
        final List<Object> ret = new ArrayList<Object>();
        try
        {
            final Class<?> finalizer = Class.forName("java.lang.ref.Finalizer");
            final Field unfinalized = finalizer.getDeclaredField("unfinalized");
            final Field next = finalizer.getDeclaredField("next");
            final Field lock = finalizer.getDeclaredField("lock");
            final Field referent = Reference.class.getDeclaredField("referent");
            AccessibleObject.setAccessible(new Field[] { unfinalized, next, lock, referent }, true);
            synchronized (lock.get(null))
            {
                for (Object f = unfinalized.get(null); f != null; f = next.get(f))
                {
                    if (!fast || next.get(f) != f)
                    {
                        ret.add(referent.get(f));
                    }
                }
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot read java.lang.ref.Finalizer", e);
        }
        return ret;
    }

    public int getNumberOfObjectsThatMightGetFinalizedOneDay()
    {
        return getUnfinalized(false).size();
    }

    public void printObjectsThatMightGetFinalizedOneDay(final boolean fast)
    {
        for (final Object o : getUnfinalized(fast))
        {
            System.out.println(o);
        }
    }

    public void printUniqueClassesWithFinalizers()
    {
        final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        for (final Object o : getUnfinalized(false))
        {
            classes.add(o.getClass());
        }
        for (final Class<?> c : classes)
        {
            System.out.println(c.getName());
        }
    }

    public void runFinalizers()
    {
        System.runFinalization();
    }

    public void collectGarbage()
    {
        System.gc();
    }
}
