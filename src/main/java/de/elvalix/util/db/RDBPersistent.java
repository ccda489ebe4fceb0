package de.elvalix.util.db;

/**
 * Ein Objekt, das in der relationalen Datenbank gespeichert werden kann. Es braucht einen
 * oeffentlichen Konstruktor ohne Argumente, da es beim Lesen mit Class.forName angelegt wird.
 */
public interface RDBPersistent {

	/**
	 * Liefert die ID des Objektes, oder null, solange es nicht gespeichert ist.
	 */
	String getId();

	void setId(String id);
}
