/*
 * Walks once through the library in a fixed order and prints what each part returns. It builds a
 * small IntTrie and a Stack, then times a push-and-pop loop with PerformanceTestRunner. It
 * registers a FinalizerWatcher on the platform MBean server and reaches it only by attribute and
 * operation names. Last, it writes a book with its author and chapters to the relational database
 * and reads the book back into a fresh object by id, which needs a reachable database server.
 */
import de.elvalix.util.collections.IntTrie;
import de.elvalix.util.collections.Stack;
import de.elvalix.util.db.RDBDatabase;
import de.elvalix.util.db.RDBPersistent;
import de.elvalix.util.db.generic.RDBCreateSchema;
import de.elvalix.util.db.generic.RDBPersistence;
import de.elvalix.util.test.PerformanceTest;
import de.elvalix.util.test.PerformanceTestRunner;
import de.elvalix.util.test.finalizer.FinalizerWatcher;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * One short tour of the library. The database comes from RDB_URL, RDB_USER and RDB_PASSWORD
 * (default: jdbc:mariadb://127.0.0.1:3306/test, root, empty password).
 */
public class Example
{
    /**
     * Holds the id behind getId and setId of RDBPersistent; main copies it from the written book
     * into a fresh one to read that row back.
     */
    public static abstract class Gespeichert implements RDBPersistent
    {
        private String id;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }
    }

    /**
     * The fields are private with no accessors; main sets and reads them directly, which a nested
     * class of the same top-level class allows. They cover a String, an int, a double, a boolean,
     * a Calendar, one reference and a list.
     */
    public static class Buch extends Gespeichert
    {
        private String titel;
        private int seiten;
        private double preis;
        private boolean gebunden;
        private Calendar erschienen;
        private Autor autor;
        private ArrayList<Kapitel> kapitel = new ArrayList<Kapitel>();
    }

    public static class Autor extends Gespeichert
    {
        private String name;
    }

    public static class Kapitel extends Gespeichert
    {
        private String ueberschrift;
    }

    /** A class with a finalizer, for the FinalizerWatcher to find. */
    public static class Ressource
    {
        @Override
        protected void finalize()
        {
            System.out.println("finalized " + this);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // collections
        IntTrie root = new IntTrie("root");
        // addEdge returns the node it attached, so the chain hangs hi below h; levelOrder counts
        // the root too, so it reports 3 nodes.
        root.addEdge('h', new IntTrie("h")).addEdge('i', new IntTrie("hi"));
        System.out.println("IntTrie: h,i -> " + root.getNode('h').getNode('i').getValue()
                + ", nodes " + root.levelOrder().size());
        // Constructor arguments go in bottom first, so oben is the top; the concatenation is
        // evaluated left to right, so the stack prints with all three before pop removes oben and
        // top then shows mitte.
        Stack<String> stack = new Stack<String>("unten", "mitte", "oben");
        System.out.println("Stack: " + stack + ", top " + stack.pop() + ", then " + stack.top());

        // performance runner: its results come out through commons-logging
        PerformanceTestRunner runner = new PerformanceTestRunner(3);
        // Each run() pushes 100000 boxed ints and pops them all, so one iteration times both
        // directions and leaves the stack empty.
        runner.addTest(new PerformanceTest("stack push/pop")
        {
            @Override
            public void run()
            {
                Stack<Integer> s = new Stack<Integer>();
                for (int i = 0; i < 100000; i++)
                {
                    s.push(i);
                }
                while (!s.isEmpty())
                {
                    s.pop();
                }
            }
        });
        runner.start();

        // JMX: register the watcher, then use it through the server as a JMX client does
        for (int i = 0; i < 3; i++)
        {
            // Each Ressource has a finalize method, so the JVM registers it for finalization when
            // it is created; the three are dropped at once, which gives the watcher entries to
            // count and print.
            new Ressource();
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Every getAttribute and invoke call below must use this same ObjectName; registering a
        // second MBean under it in the same JVM fails.
        ObjectName name = new ObjectName("de.elvalix.util.test.finalizer:type=FinalizerWatcher");
        server.registerMBean(new FinalizerWatcher(), name);
        // Under standard MBean naming this attribute is served by
        // getNumberOfObjectsThatMightGetFinalizedOneDay, which counts the whole unfinalized list,
        // including entries already marked finalized.
        System.out.println("FinalizerWatcher: "
                + server.getAttribute(name, "NumberOfObjectsThatMightGetFinalizedOneDay") + " objects might get finalized");
        server.invoke(name, "printUniqueClassesWithFinalizers", null, null);
        // An operation with arguments needs their values and a signature of type names; boolean
        // names the primitive parameter, and true leaves out entries marked finalized.
        server.invoke(name, "printObjectsThatMightGetFinalizedOneDay", new Object[] { true }, new String[] { "boolean" });
        // Collection comes first so the dropped Ressource objects can become pending, then
        // runFinalizers asks for their finalize methods to run; both are only requests to the JVM.
        server.invoke(name, "collectGarbage", null, null);
        server.invoke(name, "runFinalizers", null, null);

        // relational persistence
        RDBDatabase db = new RDBDatabase(System.getenv().getOrDefault("RDB_URL", "jdbc:mariadb://127.0.0.1:3306/test"),
                System.getenv().getOrDefault("RDB_USER", "root"), System.getenv().getOrDefault("RDB_PASSWORD", ""));
        Buch buch = new Buch();
        buch.titel = "Der Prozess";
        buch.seiten = 280;
        buch.preis = 9.95;
        buch.gebunden = true;
        // GregorianCalendar months are zero-based, so the constant is used instead of a number;
        // printf prints the value with %tF as year-month-day.
        buch.erschienen = new GregorianCalendar(1925, Calendar.APRIL, 26);
        buch.autor = new Autor();
        buch.autor.name = "Franz Kafka";
        for (String ueberschrift : new String[] { "Verhaftung", "Im Dom", "Ende" })
        {
            Kapitel k = new Kapitel();
            k.ueberschrift = ueberschrift;
            buch.kapitel.add(k);
        }
        // The schema step runs before the write so that the write has tables to insert into and
        // update.
        new RDBCreateSchema(db).schreiben(buch);
        new RDBPersistence(db).schreiben(buch);

        // Reading starts from a fresh Buch with only the id set; RDBPersistent requires a public
        // no-argument constructor because reading creates objects with Class.forName.
        Buch gelesen = new Buch();
        gelesen.setId(buch.getId());
        new RDBPersistence(db).lesen(gelesen);
        System.out.printf("RDB: %s, %d Seiten, %.2f EUR, gebunden %b, erschienen %tF, von %s, Kapitel:", gelesen.titel,
                gelesen.seiten, gelesen.preis, gelesen.gebunden, gelesen.erschienen, gelesen.autor.name);
        for (Kapitel k : gelesen.kapitel)
        {
            System.out.print(" " + k.ueberschrift);
        }
        System.out.println();
        // RDBDatabase has no close method of its own, so its single connection is closed through
        // getConnection.
        db.getConnection().close();
    }
}
