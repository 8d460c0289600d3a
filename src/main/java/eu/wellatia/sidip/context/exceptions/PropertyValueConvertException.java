/*
 * Unchecked exception declared by PropertyValueConverter's convert and save; its constructors
 * forward message and cause to RuntimeException, so callers need not catch it.
 */
package eu.wellatia.sidip.context.exceptions;

public class PropertyValueConvertException extends RuntimeException {

	public PropertyValueConvertException() {
		super();
	}

	public PropertyValueConvertException(String message) {
		super(message);
	}

	public PropertyValueConvertException(String message, Throwable cause) {
		super(message, cause);
	}

	public PropertyValueConvertException(Throwable cause) {
		super(cause);
	}
}
