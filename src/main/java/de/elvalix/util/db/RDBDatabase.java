package de.elvalix.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Haelt die Verbindung zur relationalen Datenbank. Sie arbeitet ohne Autocommit: RDBPersistence
 * schliesst jedes Schreiben selbst mit commit ab.
 */
public class RDBDatabase {
	private final Connection verbindung;

	public RDBDatabase(String url, String benutzer, String passwort) throws RDBException {
		try {
			verbindung = DriverManager.getConnection(url, benutzer, passwort);
			verbindung.setAutoCommit(false);
		} catch (SQLException e) {
			throw new RDBException(e.getMessage());
		}
	}

	public Connection getConnection() {
		return verbindung;
	}

	public Statement createStatement() throws SQLException {
		return verbindung.createStatement();
	}
}
