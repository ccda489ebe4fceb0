package de.elvalix.util.db.generic;

import de.elvalix.util.db.RDBCreateTable;
import de.elvalix.util.db.RDBDatabase;
import de.elvalix.util.db.RDBException;
import de.elvalix.util.db.RDBPersistent;
import de.elvalix.util.db.RDBSqlOp;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Diese Klasse erstellt automatisch die entsprechenden Tabellen in der relationalen Datenbank.
 */
public final class RDBCreateSchema {
	private static boolean DEBUG = false;
	// Handle zur relationalen Datenbank
	private RDBDatabase tmdb = null;

	/**
	 * Konstruktor - Merken des Handle der relationalen Datenbank.
	 */
	public RDBCreateSchema(RDBDatabase db) throws RDBException {
		tmdb = db;
	}

	/**
	 * Schreiben eines Objektes in die Datenbank.
	 *
	 * @param instanz
	 * 		   the thing to create.
	 * @throws RDBException
	 * 	  if something goes wrong.
	 */
	public void schreiben(RDBPersistent instanz) throws RDBException {
		schreibenSchema(instanz);
	}

	/**
	 * Eintragen des Objektes ins Schema.
	 */
	private void schreibenSchema(RDBPersistent instanz) throws RDBException {
		Set knoten = new HashSet();
		schreiben(instanz, knoten);
	}

	/**
	 * Eintragen in das Schema.
	 */
	private void schreiben(RDBPersistent instanz, Set knoten) throws RDBException {
		String tabellenName = RDBSqlOp.getTablename(instanz);
		// The visited set stops recursion on cyclic references. It holds instances here and link
		// table names in erstelleLinkTabelle.
		if (knoten.contains(instanz)) {
			return;
		}
		knoten.add(instanz);

		// The table is only created after the loop, once referenced objects have been handled.
		// Tables of referenced classes are therefore created before this one.
		RDBCreateTable createOp = new RDBCreateTable(tmdb, instanz);

		Vector alleFelder = getAlleFelder(instanz);
		// Alle zu speichernden Felder durchgehen

		Iterator it = alleFelder.iterator();
		while (it.hasNext()) {

			Field feld = (Field) it.next();

			if (Modifier.isTransient(feld.getModifiers()) || Modifier.isStatic(feld.getModifiers())) continue;

			Object wert = null;

			// If access fails, wert stays null and the field is treated as a plain column.
			try {
				feld.setAccessible(true);
				wert = feld.get(instanz);
			} catch (IllegalAccessException e) {
			}

			if (wert instanceof RDBPersistent) {
				// RDB-persistente Felder legen wir als eigene Tabelle in der Datenbank ab.
				schreibeLinks(tabellenName, (RDBPersistent) wert, knoten);
			} else if (wert instanceof Collection) {
				// auch die Collections muessen verlinkt werden
				schreiben(tabellenName, (Collection) wert, knoten);
			} else {
				// Null references and null collections also end up here, as ordinary columns. Their
				// owner still gets its _links table, which reading asks and a later save may fill.
				createOp.addField(feld, instanz);
				if (RDBPersistent.class.isAssignableFrom(feld.getType()) || Collection.class.isAssignableFrom(feld.getType()))
					erstelleLinkTabelle(knoten, tabellenName);
			}
		}
		createOp.execute();
		if (DEBUG) System.out.println(tabellenName + " created!");
	}

	/**
	 * Erstellen einer Linktabelle bei einer Collection (Vector, ArrayList, ...)
	 * Und Weiterleiten an die einzelnen Elemente der Collection.
	 */
	private void schreiben(String tabelle, Collection instanzen, Set knoten) throws RDBException {
		// The link table is created even for an empty collection. Only element tables depend on
		// the contents.
		erstelleLinkTabelle(knoten, tabelle);
		Iterator alleInstanzen = instanzen.iterator();
		while (alleInstanzen.hasNext()) {
			Object objekt = alleInstanzen.next();
			// Every element must be persistent. Anything else aborts with an Error, not an
			// RDBException.
			if (!(objekt instanceof RDBPersistent))
				throw new Error("Collection enth\ufffdlt ein nicht RDB-persistentes Objekt");

			RDBPersistent instanz = (RDBPersistent) objekt;
			schreibeLinks(tabelle, instanz, knoten);
		}
	}

	/**
	 * Verlinkung bilden, indem wir eine extra Tabelle anlegen.
	 */
	private void schreibeLinks(String tabelle, RDBPersistent instanz, Set knoten) throws RDBException {
		erstelleLinkTabelle(knoten, tabelle);
		schreiben(instanz, knoten);
	}

	/**
	 * Erstellt eine Link-Tabelle fuer Verknuepfungen bei Many-to-One Beziehungen und Collections.
	 */
	private void erstelleLinkTabelle(Set knoten, String tabellenName) throws RDBException {
		// Linktabelle ist immer _links an den Tabellennamen gehaengt
		tabellenName += "_links";
		// There is one link table per owner table. A later owner of the same class finds the name
		// in the set and skips it.
		if (knoten.contains(tabellenName)) {
			return;
		}
		RDBCreateTable.newLinkTable(tmdb, tabellenName);
		knoten.add(tabellenName);
		if (DEBUG) System.out.println(tabellenName + " created!");
	}

	/**
	 * Statische Hilfsmethode, welche alle Felder eines Objektes zurueckgibt.
	 *
	 * @param instanz
	 * 		   the instance the fields of which should be returned.
	 * @return the list of fields.
	 */
	private static Vector getAlleFelder(Object instanz) {
		Vector alleFelder = new Vector();
		Vector alleFelderNamen = new Vector();
		// Walks from the concrete class up to, but excluding, Object. The first name seen wins, so
		// a subclass field hides a superclass field of the same name.
		for (Class c = instanz.getClass(); c != Object.class; c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			// setAccessible fuer alle Felder des Objets zulassen
			AccessibleObject.setAccessible(fields, true);
			// fuege die aktuelle Klasse zur Liste der Felder hinzu:
			for (int i = 0; i < fields.length; i++) {
				Field fld = fields[i];
				// Felder mit gleichem Namen ausschliessen:
				if (alleFelderNamen.contains(fld.getName())) continue;
				// Persistentes Feld ist private oder public oder protected
				if (Modifier.isTransient(fld.getModifiers()) || Modifier.isStatic(fld.getModifiers())) continue;
				// Package-private fields match none of the three modifiers and are left out.
				if (Modifier.isPrivate(fld.getModifiers()) || Modifier.isPublic(fld.getModifiers()) || Modifier.isProtected(fld.getModifiers())) {
					try {
						alleFelder.add(fld);
						alleFelderNamen.add(fld.getName());
					} catch (Exception e) {
						throw new Error("this should never happen");
					}
				}
			}
		}
		return (alleFelder);
	}
}
