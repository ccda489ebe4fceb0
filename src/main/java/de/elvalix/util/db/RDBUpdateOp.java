package de.elvalix.util.db;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Schreibt die gesammelten Spalten mit einem UPDATE in die Zeile mit der gegebenen ID.
 */
public class RDBUpdateOp extends RDBSqlOp {
	private final String tabelle;
	private final String id;
	private final StringBuilder spalten = new StringBuilder();
	private final List<Object> werte = new ArrayList<Object>();

	public RDBUpdateOp(RDBDatabase db, String tabelle, String id, RDBPersistent instanz) {
		super(db);
		this.tabelle = tabelle;
		this.id = id;
	}

	/**
	 * Ein Calendar wird als Zeitstempel geschrieben, ein java.util.Date als Datum, ein char als
	 * Zeichenkette aus einem Buchstaben, null als NULL.
	 */
	public void addField(String spalte, Object wert) {
		spalten.append(spalten.length() == 0 ? "" : ", ").append(spalte).append(" = ?");
		if (wert instanceof Calendar) {
			wert = new Timestamp(((Calendar) wert).getTimeInMillis());
		} else if (wert != null && wert.getClass() == Date.class) {
			wert = new java.sql.Date(((Date) wert).getTime());
		} else if (wert instanceof Character) {
			wert = wert.toString();
		}
		werte.add(wert);
	}

	public void execute() throws RDBException {
		List<Object> parameter = new ArrayList<Object>(werte);
		parameter.add(id);
		ausfuehren(tmdb, "update " + tabelle + " set " + spalten + " where id = ?", parameter.toArray());
	}
}
