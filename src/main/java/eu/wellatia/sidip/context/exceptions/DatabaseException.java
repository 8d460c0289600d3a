/*
 * Checked exception, so callers must catch or declare it; its four constructors pass message and
 * cause straight to Exception.
 */
package eu.wellatia.sidip.context.exceptions;

public class DatabaseException extends Exception {

	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}
}
