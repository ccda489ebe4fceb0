package de.elvalix.util.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gemeinsame Basis der SQL-Operationen auf der Tabelle eines persistenten Objektes.
 */
public abstract class RDBSqlOp {
	// Handle zur relationalen Datenbank
	protected final RDBDatabase tmdb;

	protected RDBSqlOp(RDBDatabase db) {
		tmdb = db;
	}

	/**
	 * Ausfuehren der Operation.
	 */
	public abstract void execute() throws RDBException;

	/**
	 * Liefert den Namen der Tabelle eines Objektes: den einfachen Namen seiner Klasse.
	 */
	public static String getTablename(RDBPersistent instanz) {
		return instanz.getClass().getSimpleName();
	}

	/**
	 * Fuehrt einen SQL-Befehl aus; die Werte gehen als Parameter an seine Platzhalter.
	 */
	public static void ausfuehren(RDBDatabase db, String sql, Object... werte) throws RDBException {
		try (PreparedStatement statement = db.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < werte.length; i++) {
				statement.setObject(i + 1, werte[i]);
			}
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new RDBException(e.getMessage());
		}
	}
}
