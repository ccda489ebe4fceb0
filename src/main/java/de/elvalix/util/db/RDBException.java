package de.elvalix.util.db;

/**
 * Fehler beim Zugriff auf die relationale Datenbank.
 */
public class RDBException extends Exception {

	public RDBException(String message) {
		super(message);
	}
}
