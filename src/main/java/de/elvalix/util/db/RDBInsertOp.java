package de.elvalix.util.db;

import java.util.UUID;

/**
 * Legt fuer ein Objekt eine neue Zeile in seiner Tabelle an und gibt ihm dabei eine neue, eindeutige ID.
 */
public class RDBInsertOp extends RDBSqlOp {
	private final RDBPersistent instanz;

	public RDBInsertOp(RDBDatabase db, RDBPersistent instanz) {
		super(db);
		this.instanz = instanz;
	}

	public void execute() throws RDBException {
		String id = UUID.randomUUID().toString();
		ausfuehren(tmdb, "insert into " + getTablename(instanz) + " (id) values (?)", id);
		instanz.setId(id);
	}
}
