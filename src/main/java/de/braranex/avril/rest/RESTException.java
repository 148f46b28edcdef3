/*
 * A checked exception for REST calls. Three public flags, false unless set after construction,
 * mark it as an I/O, connection or authentication failure.
 */
package de.braranex.avril.rest;

public class RESTException extends Exception {
	public boolean isIOException = false;
	public boolean isConnectionException = false;
	public boolean isAuthException = false;

	public RESTException() {
		super();
	}

	public RESTException(Exception e) {
		super(e);
	}

	public RESTException(String msg) {
		super(msg);
	}

}
