package de.elvalix.util.db.generic;

import de.elvalix.util.db.RDBDatabase;
import de.elvalix.util.db.RDBException;
import de.elvalix.util.db.RDBInsertOp;
import de.elvalix.util.db.RDBPersistent;
import de.elvalix.util.db.RDBSqlOp;
import de.elvalix.util.db.RDBUpdateOp;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Diese Klasse verwaltet das automatische speichern von Objekten
 */
public final class RDBPersistence {

	/**
	 * Liefert true, wenn Debugnachrichten ausgegeben werden sollen.
	 */
	private final static boolean DEBUG = false;
	// Handle zur relationalen Datenbank
	private RDBDatabase tmdb = null;
	// Objekte, die der laufende Aufruf von schreiben neu eingefuegt hat
	private Vector neueObjekte = new Vector();


	/**
	 * Standardkonstruktor - Merken des Handle der relationalen Datenbank.
	 */
	public RDBPersistence(RDBDatabase db) {
		tmdb = db;
	}

	/**
	 * Schreiben eines Objektes in die Datenbank.
	 *
	 * @param instanz
	 * 		   the thing to store.
	 * @throws RDBException
	 * 	  if something goes wrong.
	 */
	public synchronized void schreiben(RDBPersistent instanz) throws RDBException {
		// The whole object graph of one call lies between two commits. Any failure rolls the call
		// back, takes the new ids from the objects it inserted, and is rethrown as RDBException
		// carrying only the message.
		try {
			neueObjekte.clear();
			Connection con = tmdb.getConnection();
			// alles, was bisher geschah, sichtbar und fuer andere
			// verfuegbar machen:
			con.commit();
			// Hilfsstruktur, welche wir downreichen und mit 
			// allen geschriebenen Objekten belegen:
			Set knoten = new HashSet();
			schreiben(instanz, knoten);
			// alles, was geschah, sichtbar und fuer andere verfuegbar
			// machen:
			con.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				tmdb.getConnection().rollback();
			} catch (SQLException f) {
				f.printStackTrace();
			}
			for (Iterator it = neueObjekte.iterator(); it.hasNext();) ((RDBPersistent) it.next()).setId(null);
			throw new RDBException(e.getMessage());
		}
	}

	/**
	 * Eintragen des Objektes in seine Tabellen.
	 *
	 * @throws RDBException if something goes wrong.
	 */
	private void schreiben(RDBPersistent instanz, Set knoten) throws RDBException {
		if (instanz == null) throw new Error("Null-Objekt");

		String id = instanz.getId();
		String tabellenName = RDBSqlOp.getTablename(instanz);

		// Wenn das Objekt schon geschrieben wurde, wurde es auch verlinkt => vergiß es!
		if (id != null && knoten.contains(instanz)) {
			return;
		}

		// The object is marked before the insert and the field walk, so a cycle leading back here
		// returns once the object has an id. An object still without id passes the check above and
		// is inserted.
		knoten.add(instanz);

		// Erstmal in die eigene Tabelle schreiben -> InsertOp
		if (id == null) {
			// The insert gives the object its id. The update below needs it, and so do links
			// pointing to this object.
			RDBInsertOp insertOp = new RDBInsertOp(tmdb, instanz);
			insertOp.execute();
			neueObjekte.add(instanz);
			id = instanz.getId();
		}

		// All plain fields go into one update that runs after the loop. References and collections
		// go to the owner's _links table instead.
		RDBUpdateOp updateOp = new RDBUpdateOp(tmdb, tabellenName, id, instanz);
		Vector alleFelder = getAlleFelder(instanz);

		// Alle zu speichernden Felder durchgehen
		Iterator it = alleFelder.iterator();
		while (it.hasNext()) {
			Field feld = (Field) it.next();

			if (Modifier.isTransient(feld.getModifiers()) || Modifier.isStatic(feld.getModifiers())) continue;

			Object wert = null;
			// Ohne setAccessible(true) kommt eine IllegalAccessException!
			try {
				feld.setAccessible(true);
				// If access fails, wert stays null and is written as a plain column with value
				// null.
				wert = feld.get(instanz);
			} catch (IllegalAccessException e) {
			}

			if (wert instanceof RDBPersistent) {
				// RDB-persistente Felder legen wir als eigene Tabelle in der Datenbank ab.
				schreiben(tabellenName, feld.getName(), id, (RDBPersistent) wert, knoten);
			} else if (wert instanceof Collection) {
				// auch die Collections muessen verlinkt werden
				schreiben(tabellenName, feld.getName(), id, (Collection) wert, knoten);
			} else if (wert == null && (isCollection(feld.getType()) || getAllInterfaces(feld.getType()).contains(RDBPersistent.class))) {
				// A reference or collection set to null loses its links, so reading leaves it unset.
				RDBSqlOp.ausfuehren(tmdb, "delete from " + tabellenName + "_links where masterid = ? and feld = ?", id, feld.getName());
			} else {
				updateOp.addField(feld.getName(), wert);
			}
		}
		// updaten
		updateOp.execute();
	}

	/**
	 * Speichern einer Collection, indem wir den Master mit dem Detail verlinken.
	 * Und Weiterleiten an die einzelnen Elemente der Collection.
	 */
	private void schreiben(String tabelle, String feld, String masterid, Collection instanzen, Set knoten) throws RDBException {
		// zuerst loeschen aller Links des Feldes:
		loescheLinks(tabelle, "masterid ='" + escapeSql(masterid) + "' and feld = '" + feld + "'");

		// All links of this field were removed above, so saving again replaces the collection's
		// links rather than adding to them. Each element is saved before its link, because the
		// link needs the element's id.
		Iterator alleInstanzen = instanzen.iterator();
		while (alleInstanzen.hasNext()) {
			Object objekt = alleInstanzen.next();
			if (!(objekt instanceof RDBPersistent))
				throw new RDBException("Collection enth\ufffdlt ein nicht RDB-persistentes Objekt");

			RDBPersistent instanz = (RDBPersistent) objekt;
			schreiben(instanz, knoten);
			schreibeLink(tabelle, feld, masterid, instanz);
		}
	}

	/**
	 * Normales Verlinken ohne Collections durchfuehren.
	 */
	private void schreiben(String tabelle, String feld, String masterid, RDBPersistent instanz, Set knoten) throws RDBException {
		// zuerst loeschen aller Links des Feldes, auch eines auf ein frueheres Objekt:
		loescheLinks(tabelle, "masterid ='" + escapeSql(masterid) + "' and feld = '" + feld + "'");
		// Saving again therefore gives one link, to the current detail. A detail without id is
		// saved here first.
		schreiben(instanz, knoten);
		schreibeLink(tabelle, feld, masterid, instanz);
	}

	/**
	 * Loeschen der Links in $tabelle mittels der Bedingung $condition.
	 *
	 * @param tabelle
	 * 		   the master table.
	 * @param condition
	 * 		   the condition, as used in an SQL "where".
	 * @throws de.elvalix.util.db.RDBException
	 * 	  if something goes wrong.
	 */
	private void loescheLinks(String tabelle, String condition) throws RDBException {
		// Link rows live in the owner table name plus _links. The condition is inserted as given.
		String sql = "delete from " + tabelle + "_links where " + condition;
		ausfuehrenSQLBefehl(sql);
	}

	/**
	 * Schreiben eines Links.
	 */
	private void schreibeLink(String tabelle, String feld, String masterid, RDBPersistent instanz) throws RDBException {
		// Erstellen des SQL-Befehls
		String detailid = instanz.getId();
		// Details must have been saved first; both callers do that before calling here.
		if (detailid == null) throw new RDBException("Bevor ein Objekt verlinkt wird, muss es eine ID haben!");

		// Example: masterid a'b is written as 'a''b'. The stored class name lets the reader
		// recreate the detail with Class.forName.
		String SQLInsert = "insert into " + tabelle + "_links (masterid, feld, detailid, tabellenname)"
				+ " values ('" + escapeSql(masterid) + "','" + feld + "','" + escapeSql(detailid) + "','" + instanz.getClass().getName() + "')";
		ausfuehrenSQLBefehl(SQLInsert);
	}

	/**
	 * Starten des Lesens des Objektes aus der Datenbank.
	 *
	 * @param instanz
	 * 		   the RDB object whose id identifies the row to read.
	 * @return the given object filled from the database, or null if it has no id.
	 * @throws java.lang.Exception
	 * 	  if something goes wrong.
	 */
	public RDBPersistent lesen(RDBPersistent instanz) throws Exception {
		if (instanz.getId() == null) return null;
		Hashtable map = new Hashtable();
		return lesen(instanz, map);
	}

	/**
	 * Lesen des Objektes aus der Datenbank.
	 */
	private RDBPersistent lesen(RDBPersistent instanz, Hashtable map) throws Exception {

		Vector alleFelder = getAlleFelder(instanz);
		Iterator it = alleFelder.iterator();
		String tabellenName = RDBSqlOp.getTablename(instanz);
		String id = instanz.getId();

		if (id == null) throw new Error("Die ID kann und darf nicht null sein!");

		// Objekt schon vorhanden?
		String objectKey = tabellenName + id;

		if (map.containsKey(objectKey)) {
			return (RDBPersistent) map.get(objectKey);
		}

		// The object is registered before its fields are read. A reference back to it during
		// reading gets this same instance, so cyclic graphs end.
		map.put(objectKey, instanz);
		Field feld = null;

		// Alle Collections und referenzierten Objekte in der Tabelle XY_links nachsehen

		// 1) Alle (Standard)-Felder auslesen
		ResultSet result = null;
		try {
			result = ausfuehrenSQLBefehl("Select * from " + tabellenName + " where id ='" + escapeSql(id) + "'");
			// If no row matches, next() returns false and the first column read below fails,
			// surfacing as RDBException.
			result.next();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RDBException(e.getMessage());
		}

		while (it.hasNext()) {
			feld = (Field) it.next();
			// Standardfelder setzen
			setzenStandardfeld(instanz, feld, result);
		}
		result.close();

		// 2) Jetzt alle Erweiterungen (collections) setzen
		alleFelder = getAlleFelder(instanz);
		// Plain fields are all set before any reference is followed. A cycle that reaches this
		// object again therefore sees its scalar fields filled.
		it = alleFelder.iterator();
		while (it.hasNext()) {
			feld = (Field) it.next();
			// Fall: Es ist eine Collection auszulesen.
			if (isCollection(feld.getType())) {
				leseCollection(instanz, map, tabellenName, feld);
			} else {
				// All non-collection fields go here. leseObject ignores those whose type does not
				// implement RDBPersistent.
				leseObject(instanz, map, tabellenName, feld);
			}
		}
		return instanz;
	}

	/**
	 * Lesen eines einzelnen Objektes (bzw. Verlinkung nach Datenbank)
	 */
	private void leseObject(RDBPersistent instanz, Hashtable map, String tabellenName, Field feld) throws Exception {
		// Lesen des Objektes nur wenn die Klasse den richtigen Typ hat:

		// weil das Objekt selbst oder eine Superklasse das Interface implementiert hat
		// holen wir uns einfach mal alle Interfaces der Klasse:
		Set theInterfaces = getAllInterfaces(feld.getType());

		// Links of a reference field are found by the field name in the feld column. Saving keeps
		// one link per field; with no row the field keeps its value.
		if (theInterfaces.contains(RDBPersistent.class)) {
			// Fall: Ein Objekt ist auszulesen.
			ResultSet result = ausfuehrenSQLBefehl("Select * from " + tabellenName + "_links where masterid ='" + escapeSql(instanz.getId()) + "' AND feld = '" + feld.getName() + "'");

			while (result != null && result.next()) {
				String detailid = result.getString("detailid");
				String name = result.getString("tabellenname");
				RDBPersistent refObject = null;
				// Objekt suchen, falls es noch nicht gelesen wurde
				if (!map.containsKey(name + detailid)) {
					// The stored class must be loadable and have an accessible no-argument
					// constructor.
					Class refClass = Class.forName(name);
					refObject = (RDBPersistent) refClass.newInstance();
					refObject.setId(detailid);
					refObject = lesen(refObject, map);
				} else {
					refObject = (RDBPersistent) map.get(name + detailid);
				}
				feld.setAccessible(true);
				feld.set(instanz, refObject);
			}
			result.close();
		}
	}

	/**
	 * Liefert alle Interfaces der Klasse zurueck, einschliesslich der Interfaces, die die Vaterklassen direkt
	 * implementieren.
	 */
	private Set getAllInterfaces(Class clazz) {
		// The interfaces named along the class chain are collected with those they extend. An
		// interface type counts itself.
		Set ret = new HashSet();
		if (clazz.isInterface()) ret.add(clazz);
		Class superclass = clazz;
		while (superclass != null) {
			// Interfaces holen
			Class[] interfaces = superclass.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) ret.addAll(getAllInterfaces(interfaces[i]));
			// und weiter nach oben zur Vaterklasse
			superclass = superclass.getSuperclass();
		}
		return ret;
	}

	/**
	 * Lesen einer ganzen Collection
	 */
	private void leseCollection(RDBPersistent instanz, Hashtable map, String tabellenName, Field feld) throws Exception {
		// The declared field type is instantiated, so it must be a concrete class with a public
		// no-argument constructor. A collection interface gets a Vector, or a HashSet for a Set.
		Class collectionClass = feld.getType();
		if (collectionClass.isInterface()) collectionClass = collectionClass.isAssignableFrom(Vector.class) ? Vector.class : HashSet.class;
		Object newCollection = collectionClass.newInstance();

		String feldname = feld.getName();
		// Sortiert nach id, damit die Reihenfolge der Elemente erhalten bleibt
		ResultSet result = ausfuehrenSQLBefehl("Select * from " + tabellenName + "_links where masterid ='" + escapeSql(instanz.getId()) + "' and feld ='" + feldname + "' order by id");

		RDBPersistent refObject = null;
		String detailid = null;
		String name = null;
		// mit add Objekte hinzufuegen
		while (result != null && result.next()) {
			detailid = result.getString("detailid");
			name = result.getString("tabellenname");

			// Objekt suchen, falls es noch nicht gelesen wurde
			if (!map.containsKey(name + detailid)) {
				Class refClass = Class.forName(name);
				refObject = (RDBPersistent) refClass.newInstance();
				refObject.setId(detailid);
				refObject = lesen(refObject, map);
			} else {
				refObject = (RDBPersistent) map.get(name + detailid);
			}

			Class[] paramTypes = new Class[1];
			// add is looked up with an Object parameter, which matches Collection.add after
			// erasure.
			paramTypes[0] = Object.class;
			Object[] paramValues = new Object[1];
			paramValues[0] = refObject;

			Method addMethod = collectionClass.getMethod("add", paramTypes);
			addMethod.invoke(newCollection, paramValues);
		}
		result.close();

		// In das Feld mittels set den Wert zuweisen
		feld.setAccessible(true);
		feld.set(instanz, newCollection);
	}

	/**
	 * Setzen eines Basisfeldes.
	 */
	private void setzenStandardfeld(RDBPersistent instanz, Field feld, ResultSet result) throws RDBException {
		if (Modifier.isTransient(feld.getModifiers()) || Modifier.isStatic(feld.getModifiers())) return;
		// Type names are fully qualified for reference types, such as java.lang.String, and bare
		// for primitives, such as int.
		String feldname = feld.getType().getName();
		feld.setAccessible(true);
		// SQL NULL, for the wrapper types
		boolean leer = false;

		try {
			// Jetzt die typbasierten Felder mit den gelesenen Werten setzen
			if (feldname.equals("java.lang.String")) {
				String string = null;
				try {
					string = result.getString(feld.getName());
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				feld.set(instanz, string);
			}
			if (feldname.equals("char") || feldname.equals("java.lang.Character")) {
				String string = null;
				try {
					string = result.getString(feld.getName());
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				// An empty string, or SQL NULL for a char, makes this fail with a runtime exception
				// that is not turned into RDBException.
				Character zeichen = string == null ? null : new Character(string.charAt(0));
				if (feld.getType().isPrimitive()) {
					feld.setChar(instanz, zeichen.charValue());
				} else {
					feld.set(instanz, zeichen);
				}
			}
			if (feldname.equals("boolean") || feldname.equals("java.lang.Boolean")) {
				boolean bool = false;
				try {
					bool = result.getBoolean(feld.getName());
					leer = result.wasNull();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				if (feld.getType().isPrimitive()) {
					feld.setBoolean(instanz, bool);
				} else {
					feld.set(instanz, leer ? null : new Boolean(bool));
				}
			}
			if (feldname.equals("int") || feldname.equals("java.lang.Integer")) {
				int i = 0;
				try {
					// Per JDBC, SQL NULL reads as 0: an int gets 0, an Integer null.
					i = result.getInt(feld.getName());
					leer = result.wasNull();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				if (feld.getType().isPrimitive()) {
					feld.setInt(instanz, i);
				} else {
					feld.set(instanz, leer ? null : new Integer(i));
				}
			}
			if (feldname.equals("short") || feldname.equals("java.lang.Short")) {
				short s = 0;
				try {
					s = result.getShort(feld.getName());
					leer = result.wasNull();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				if (feld.getType().isPrimitive()) {
					feld.setShort(instanz, s);
				} else {
					feld.set(instanz, leer ? null : new Short(s));
				}
			}
			if (feldname.equals("long") || feldname.equals("java.lang.Long")) {
				long l = 0;
				try {
					l = result.getLong(feld.getName());
					leer = result.wasNull();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				if (feld.getType().isPrimitive()) {
					feld.setLong(instanz, l);
				} else {
					feld.set(instanz, leer ? null : new Long(l));
				}
			}
			if (feldname.equals("float") || feldname.equals("java.lang.Float")) {
				float f = 0;
				try {
					f = result.getFloat(feld.getName());
					leer = result.wasNull();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				if (feld.getType().isPrimitive()) {
					feld.setFloat(instanz, f);
				} else {
					feld.set(instanz, leer ? null : new Float(f));
				}
			}
			if (feldname.equals("double") || feldname.equals("java.lang.Double")) {
				double d = 0;
				try {
					d = result.getDouble(feld.getName());
					leer = result.wasNull();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				if (feld.getType().isPrimitive()) {
					feld.setDouble(instanz, d);
				} else {
					feld.set(instanz, leer ? null : new Double(d));
				}
			}
			if (feldname.equals("java.util.Calendar")) {
				Timestamp zeitstempel = null;
				try {
					zeitstempel = result.getTimestamp(feld.getName());
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				Calendar gd = null;
				if (zeitstempel != null) {
					gd = new GregorianCalendar();
					gd.setTime(zeitstempel);
				}
				feld.set(instanz, gd);
			}
			// java.sql.Date extends java.util.Date, so the value from getDate fits both field
			// types.
			if (feldname.equals("java.util.Date") || feldname.equals("java.sql.Date")) {
				Date datum = null;
				try {
					datum = result.getDate(feld.getName());
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				feld.set(instanz, datum);
			}
			if (feldname.equals("java.sql.Time")) {
				Time zeit = null;
				try {
					zeit = result.getTime(feld.getName());
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDBException(e.getMessage());
				}
				feld.set(instanz, zeit);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RDBException(e.getMessage());
		}
	}

	/**
	 * Stellt fest, ob die Klasse eine Collection ist, egal ob Vector, ArrayList oder sonstwas. Wir pruefen
	 * im Grunde nur, ob sie von AbstractCollection erbt oder ein Collection-Interface ist.
	 */
	private boolean isCollection(Class subclass) {
		boolean isCollection = false;
		// A collection interface counts where leseCollection can fill it with a Vector or HashSet.
		if (subclass.isInterface())
			return Collection.class.isAssignableFrom(subclass) && (subclass.isAssignableFrom(Vector.class) || subclass.isAssignableFrom(HashSet.class));
		// The search starts at the superclass, so AbstractCollection itself does not count.
		Class superclass = subclass.getSuperclass();
		while (superclass != null) {
			String className = superclass.getName();
			if (className.equals("java.util.AbstractCollection")) {
				isCollection = true;
				break;
			}
			subclass = superclass;
			superclass = subclass.getSuperclass();
		}
		return (isCollection);
	}

	/**
	 * Hilfsmethode welche alle Felder der Klasse zurückgibt.
	 *
	 * @param instanz
	 * 		   the instance the fields of which should be returned.
	 * @return the list of fields.
	 */
	private Vector getAlleFelder(Object instanz) {
		Vector alleFelder = new Vector();
		Vector alleFelderNamen = new Vector();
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
		return alleFelder;
	}

	/**
	 * Maskiert einfache Anfuehrungszeichen, damit der Wert sicher in einem SQL-String-Literal steht.
	 */
	private static String escapeSql(String wert) {
		// String.valueOf turns null into the text null. Each single quote is doubled, so it's
		// becomes it''s.
		return String.valueOf(wert).replace("'", "''");
	}

	/**
	 * Führt einen beliebigen SQL- Befehl als Statement aus.
	 * Ein Kommit bei Auftreten einer Exception wird NICHT durchgeführt.
	 *
	 * @param sqlBefehl the SQL-Befehl.
	 * @return the result of the query, which the caller closes, or null for a command without one.
	 */
	private ResultSet ausfuehrenSQLBefehl(String sqlBefehl) throws RDBException {
		try {
			// Each call creates a new statement. A delete or insert closes it at once; a query's
			// statement closes with its result set.
			Statement statement = tmdb.createStatement();
			if (!statement.execute(sqlBefehl)) {
				statement.close();
				return null;
			}
			statement.closeOnCompletion();
			return statement.getResultSet();
		} catch (SQLException e) {
			throw new RDBException(e.getMessage());
		} catch (Exception e) {
			throw new RDBException(e.getMessage());
		}
	}
}
