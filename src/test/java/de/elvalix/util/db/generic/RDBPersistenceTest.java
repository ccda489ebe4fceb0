/*
 * Runs integration tests of RDBCreateSchema and RDBPersistence against a live database. Each test
 * builds an object graph, creates its tables, writes it and reads it back into a fresh instance by
 * id. The @Before method drops every table the tests can create, so each test starts from an empty
 * schema, and @After closes the one connection. The cases cover primitive, wrapper, null and
 * Calendar fields, single references, collections, rewrites that replace links, a cycle, a failing
 * write, and a schema used after another database was opened.
 */
package de.elvalix.util.db.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import de.elvalix.util.db.RDBDatabase;
import de.elvalix.util.db.RDBException;
import de.elvalix.util.db.RDBPersistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Laeuft gegen den MariaDB-Server aus RDB_URL, RDB_USER und RDB_PASSWORD (siehe README).
 */
public class RDBPersistenceTest {
	/**
	 * One RDBDatabase per test, set in verbinden; its connection runs without autocommit.
	 */
	private RDBDatabase db;

	/**
	 * Holds the id behind getId and setId; lesen copies it into a fresh instance to find the row.
	 */
	public static abstract class Objekt implements RDBPersistent {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	/**
	 * Covers each kind of field: primitives, a char, a Calendar, wrappers left null unless a test
	 * sets them, a single reference and a collection of Kind.
	 */
	public static class Person extends Objekt {
		private String name;
		private int jahre;
		private boolean aktiv;
		private double groesse;
		private char kuerzel;
		private Calendar geburt;
		private Integer etage;
		private Long telefon;
		private Boolean verheiratet;
		private Double gewicht;
		private Adresse adresse;
		private ArrayList<Kind> kinder = new ArrayList<Kind>();
	}

	public static class Adresse extends Objekt {
		private String strasse;
	}

	public static class Kind extends Objekt {
		private String name;
	}

	/**
	 * Kunde has two fields of type Konto plus a list of Konto, so the links must be told apart by
	 * field; Konto points back to Kunde so that a cycle can be built.
	 */
	public static class Kunde extends Objekt {
		private Konto konto;
		private Konto zweitkonto;
		private List<Konto> konten = new ArrayList<Konto>();
	}

	public static class Konto extends Objekt {
		private int nummer;
		private Kunde kunde;
	}

	private static RDBDatabase datenbank() throws RDBException {
		return new RDBDatabase(System.getenv().getOrDefault("RDB_URL", "jdbc:mariadb://127.0.0.1:3306/test"),
				System.getenv().getOrDefault("RDB_USER", "root"), System.getenv().getOrDefault("RDB_PASSWORD", ""));
	}

	@Before
	public void verbinden() throws Exception {
		db = datenbank();
		try (Statement statement = db.createStatement()) {
			// Tables are named after the simple class names plus their _links tables, so this list
			// must name every class the tests write.
			statement.execute("drop table if exists Person, Person_links, Adresse, Kind, Kunde, Kunde_links, Konto, Konto_links");
		}
	}

	@After
	public void trennen() throws Exception {
		db.getConnection().close();
	}

	private static Kind kind(String name) {
		Kind kind = new Kind();
		kind.name = name;
		return kind;
	}

	private static Konto konto(int nummer) {
		Konto konto = new Konto();
		konto.nummer = nummer;
		return konto;
	}

	/**
	 * Binds each string to its placeholder in order and returns the first column of the first row,
	 * such as a count(*).
	 */
	private int anzahl(String sql, String... werte) throws Exception {
		try (PreparedStatement statement = db.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < werte.length; i++) {
				statement.setString(i + 1, werte[i]);
			}
			try (ResultSet result = statement.executeQuery()) {
				result.next();
				return result.getInt(1);
			}
		}
	}

	/**
	 * Creates the schema for the whole Person graph but writes nothing; each test calls schreiben
	 * itself.
	 */
	private Person person() throws RDBException {
		Person person = new Person();
		person.name = "Ada";
		person.jahre = 36;
		person.aktiv = true;
		person.groesse = 1.68;
		person.kuerzel = 'A';
		// A time with seconds checks that the Calendar comes back with the same milliseconds.
		person.geburt = new GregorianCalendar(1815, Calendar.DECEMBER, 10, 8, 30, 15);
		person.adresse = new Adresse();
		person.adresse.strasse = "Hauptstr. 1";
		person.kinder.add(kind("Bea"));
		person.kinder.add(kind("Carl"));
		new RDBCreateSchema(db).schreiben(person);
		return person;
	}

	@SuppressWarnings("unchecked")
	private <T extends RDBPersistent> T lesen(T gespeichert) throws Exception {
		T neu = (T) gespeichert.getClass().getDeclaredConstructor().newInstance();
		neu.setId(gespeichert.getId());
		return (T) new RDBPersistence(db).lesen(neu);
	}

	private static List<String> namen(List<Kind> kinder) {
		List<String> namen = new ArrayList<String>();
		for (Kind kind : kinder) {
			namen.add(kind.name);
		}
		return namen;
	}

	@Test
	public void speichertEinenGraphenUndLiestIhnZurueck() throws Exception {
		Person person = person();
		new RDBPersistence(db).schreiben(person);

		Person gelesen = lesen(person);
		assertEquals(person.getId(), gelesen.getId());
		assertEquals("Ada", gelesen.name);
		assertEquals(36, gelesen.jahre);
		assertEquals(true, gelesen.aktiv);
		assertEquals(1.68, gelesen.groesse, 0);
		assertEquals('A', gelesen.kuerzel);
		assertEquals(person.geburt.getTimeInMillis(), gelesen.geburt.getTimeInMillis());
		assertEquals("Hauptstr. 1", gelesen.adresse.strasse);
		assertEquals(Arrays.asList("Bea", "Carl"), namen(gelesen.kinder));
	}

	@Test
	public void erneutesSpeichernErsetztDieLinksDerCollection() throws Exception {
		Person person = person();
		RDBPersistence persistence = new RDBPersistence(db);
		persistence.schreiben(person);
		person.kinder.remove(0);
		person.kinder.add(kind("Dora"));
		// The second write must replace the collection's links, not add to them: with the first
		// child removed and a new one appended, reading gives exactly the two remaining children
		// in list order.
		persistence.schreiben(person);

		assertEquals(Arrays.asList("Carl", "Dora"), namen(lesen(person).kinder));
	}

	@Test
	public void wrapperfelderUndLeereWerte() throws Exception {
		Person person = person();
		person.etage = 3;
		person.telefon = 4930123456L;
		person.verheiratet = false;
		// geburt becomes null after the first schema was made, so the write must store NULL;
		// gewicht was never set and must also come back null.
		person.geburt = null;
		new RDBPersistence(db).schreiben(person);

		Person gelesen = lesen(person);
		assertEquals(Integer.valueOf(3), gelesen.etage);
		assertEquals(Long.valueOf(4930123456L), gelesen.telefon);
		assertEquals(Boolean.FALSE, gelesen.verheiratet);
		assertNull(gelesen.gewicht);
		assertNull(gelesen.geburt);
	}

	@Test
	public void einGeaenderterVerweisErsetztSeinenLink() throws Exception {
		Person person = person();
		RDBPersistence persistence = new RDBPersistence(db);
		persistence.schreiben(person);
		person.adresse = new Adresse();
		persistence.schreiben(person);
		// After the address is replaced, Person_links holds one row for field adresse, so the old
		// link is gone; setting it to null must then leave nothing for reading to follow.
		assertEquals(1, anzahl("select count(*) from Person_links where feld = ?", "adresse"));
		person.adresse = null;
		persistence.schreiben(person);

		assertNull(lesen(person).adresse);
	}

	@Test
	public void verweiseWerdenUeberIhrFeldGelesen() throws Exception {
		Kunde kunde = new Kunde();
		kunde.konto = konto(1);
		// Two Konto fields on one object plus the list: each value must return to its own field,
		// which the feld column of the link table records.
		kunde.zweitkonto = konto(2);
		kunde.konten.add(konto(3));
		new RDBCreateSchema(db).schreiben(kunde);
		new RDBPersistence(db).schreiben(kunde);

		Kunde gelesen = lesen(kunde);
		assertEquals(1, gelesen.konto.nummer);
		assertEquals(2, gelesen.zweitkonto.nummer);
		assertEquals(3, gelesen.konten.get(0).nummer);
	}

	@Test
	public void einZyklusWirdZurSelbenInstanz() throws Exception {
		Kunde kunde = new Kunde();
		kunde.konto = konto(42);
		// The Konto points back to its Kunde; assertSame below requires reading to resolve that
		// back reference to the same Kunde instance, not a second copy.
		kunde.konto.kunde = kunde;
		new RDBCreateSchema(db).schreiben(kunde);
		new RDBPersistence(db).schreiben(kunde);

		Kunde gelesen = lesen(kunde);
		assertEquals(42, gelesen.konto.nummer);
		assertSame(gelesen, gelesen.konto.kunde);
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void fehlerfaelle() throws Exception {
		Person person = person();
		RDBPersistence persistence = new RDBPersistence(db);
		((List) person.kinder).add("kein Kind");
		assertThrows(RDBException.class, () -> persistence.schreiben(person));
		// nichts vom missglueckten Aufruf bleibt, auch nicht nach dem naechsten commit
		persistence.schreiben(kind("Eva"));
		assertEquals(0, anzahl("select count(*) from Person"));
		person.kinder.remove("kein Kind");
		persistence.schreiben(person);
		assertEquals("Ada", lesen(person).name);
		// A Person with no id, never written, reads as null.
		assertNull(persistence.lesen(new Person()));

		// ein Schema bleibt bei seiner Datenbank, auch wenn danach eines fuer eine andere entsteht
		RDBCreateSchema schema = new RDBCreateSchema(db);
		RDBDatabase andere = datenbank();
		new RDBCreateSchema(andere);
		andere.getConnection().close();
		// Writing through the first schema after the other connection is closed must still work on
		// its own database.
		schema.schreiben(new Kunde());
	}
}
