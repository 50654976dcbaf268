/*
 * Carries a failed database operation's message, cause or both, handing each to NudnikException's
 * matching constructor.
 */
package velnoVik.nudnik.full.persistence.exceptions;

import velnoVik.nudnik.full.exceptions.NudnikException;

/**
 * Checked exception for a failed database operation.
 */
public class DBException extends NudnikException {

	private static final long serialVersionUID = 4127936405563318212L;

	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}

	public DBException(Throwable cause) {
		super(cause);
	}

}
