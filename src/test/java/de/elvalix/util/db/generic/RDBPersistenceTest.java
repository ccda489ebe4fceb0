package de.elvalix.util.db.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import de.elvalix.util.db.RDBDatabase;
import de.elvalix.util.db.RDBException;
import de.elvalix.util.db.RDBPersistent;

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
	private RDBDatabase db;

	public static abstract class Objekt implements RDBPersistent {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	public static class Person extends Objekt {
		private String name;
		private int jahre;
		private boolean aktiv;
		private double groesse;
		private char kuerzel;
		private Calendar geburt;
		// Referenzfelder heissen wie ihre Klasse: RDBPersistence findet ihren Link ueber den Klassennamen.
		private Adresse adresse;
		private ArrayList<Kind> kinder = new ArrayList<Kind>();
	}

	public static class Adresse extends Objekt {
		private String strasse;
	}

	public static class Kind extends Objekt {
		private String name;
	}

	public static class Kunde extends Objekt {
		private Konto konto;
	}

	public static class Konto extends Objekt {
		private int nummer;
		private Kunde kunde;
	}

	@Before
	public void verbinden() throws Exception {
		db = new RDBDatabase(System.getenv().getOrDefault("RDB_URL", "jdbc:mariadb://127.0.0.1:3306/test"),
				System.getenv().getOrDefault("RDB_USER", "root"), System.getenv().getOrDefault("RDB_PASSWORD", ""));
		try (Statement statement = db.createStatement()) {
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

	private Person person() throws RDBException {
		Person person = new Person();
		person.name = "Ada";
		person.jahre = 36;
		person.aktiv = true;
		person.groesse = 1.68;
		person.kuerzel = 'A';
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
		persistence.schreiben(person);

		assertEquals(Arrays.asList("Carl", "Dora"), namen(lesen(person).kinder));
	}

	@Test
	public void einZyklusWirdZurSelbenInstanz() throws Exception {
		Kunde kunde = new Kunde();
		kunde.konto = new Konto();
		kunde.konto.nummer = 42;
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
		((List) person.kinder).add("kein Kind");
		assertThrows(RDBException.class, () -> new RDBPersistence(db).schreiben(person));
		assertNull(new RDBPersistence(db).lesen(new Person()));
	}
}
