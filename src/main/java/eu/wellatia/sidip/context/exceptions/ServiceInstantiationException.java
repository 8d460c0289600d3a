/*
 * Unchecked exception whose four constructors forward an optional message and cause to
 * RuntimeException, so it propagates without throws clauses.
 */
package eu.wellatia.sidip.context.exceptions;

public class ServiceInstantiationException extends RuntimeException {

	public ServiceInstantiationException() {
		super();
	}

	public ServiceInstantiationException(String message) {
		super(message);
	}

	public ServiceInstantiationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceInstantiationException(Throwable cause) {
		super(cause);
	}
}
