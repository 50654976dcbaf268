/*
 * A checked exception type whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package velnoVik.nudnik.full.exceptions;

public class NudnikException extends Exception {

	private static final long serialVersionUID = -5145524404129496328L;
	
	public NudnikException() {
		super();
	}
	
	public NudnikException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NudnikException(String message) {
		super(message);
	}
	
	public NudnikException(Throwable cause) {
		super(cause);
	}
	
}
