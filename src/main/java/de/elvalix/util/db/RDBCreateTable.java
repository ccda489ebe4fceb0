package de.elvalix.util.db;

import java.lang.reflect.Field;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Legt die Tabelle eines Objektes an: die Schluesselspalte id und eine Spalte je hinzugefuegtem Feld.
 */
public class RDBCreateTable extends RDBSqlOp {
	/**
	 * SQL-Typen der Felder, so wie RDBPersistence sie wieder liest; alle anderen Typen werden Text.
	 */
	private static final Map<Class<?>, String> SQL_TYPEN = Map.ofEntries(Map.entry(String.class, "text"),
			Map.entry(char.class, "varchar(1)"), Map.entry(boolean.class, "boolean"), Map.entry(int.class, "int"),
			Map.entry(short.class, "smallint"), Map.entry(long.class, "bigint"), Map.entry(float.class, "float"),
			Map.entry(double.class, "double"), Map.entry(Character.class, "varchar(1)"), Map.entry(Boolean.class, "boolean"),
			Map.entry(Integer.class, "int"), Map.entry(Short.class, "smallint"), Map.entry(Long.class, "bigint"),
			Map.entry(Float.class, "float"), Map.entry(Double.class, "double"), Map.entry(Calendar.class, "datetime(3)"),
			Map.entry(Date.class, "date"), Map.entry(java.sql.Date.class, "date"), Map.entry(Time.class, "time"));

	private final String tabelle;
	private final StringBuilder spalten = new StringBuilder("id varchar(64) primary key");

	public RDBCreateTable(RDBDatabase db, RDBPersistent instanz) {
		super(db);
		tabelle = getTablename(instanz);
	}

	/**
	 * Fuegt eine Spalte fuer das Feld hinzu. Ein Feld namens id ist die Schluesselspalte selbst.
	 */
	public void addField(Field feld, Object instanz) {
		if (!feld.getName().equals("id")) {
			spalten.append(", ").append(feld.getName()).append(' ').append(SQL_TYPEN.getOrDefault(feld.getType(), "text"));
		}
	}

	public void execute() throws RDBException {
		ausfuehren(tmdb, "create table if not exists " + tabelle + " (" + spalten + ")");
	}

	/**
	 * Legt eine Linktabelle an; id ist fortlaufend, damit die Reihenfolge einer Collection erhalten bleibt.
	 */
	public static void newLinkTable(RDBDatabase db, String name) throws RDBException {
		ausfuehren(db, "create table if not exists " + name + " (id int auto_increment primary key,"
				+ " masterid varchar(64), feld varchar(255), detailid varchar(64), tabellenname varchar(255))");
	}
}
