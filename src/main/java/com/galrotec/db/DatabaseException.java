package com.galrotec.db;

/**
 * DatabaseException is raised by the database code whenever an exception is thrown by the database. 
 * The code that caught the exception instantiates a DatabaseException object and initializes it with
 * a (must use) text message and an optional reference to the raised exception. The DatabaseException
 * is then re-thrown so that the calling code can use the DatabaseExceptions standard list of error codes to
 * decide what to do.
 */
public class DatabaseException extends Exception {

	/**
	 * The dbError enum is a list of the DatabaseException error codes.
	 */
	public enum dbError {
		NOT_SPECIFIED,  // Exception not yet evaluated
		REMOTE_DATABASE_NULL,  // Remote database is accessed but not yet initialized
		LOCAL_DATABASE_NULL,  // Local database is accessed but not yet initialized
		
		RETHROWN_EXCEPTION, // Original exception is attached
		JVK_ERROR;
	}

	/**
	 * Zero when the exception was built by a constructor that takes no internal code.
	 */
	public final int internalErrorCode;  // Integer code for the DB Internal Error Code
	public final Exception exception;  // Reference to original exception if one has been passed in (see constructors)
	public final dbError errorNumber; // Stores errorNumber provided in constructor
	/**
	 * Set to "" by every constructor that takes no description.
	 */
	public final String internalErrorDesc;  // Stores error description from the database

	/** Instantiates a DatabaseException using only a simple error message. This is usually 
	 * done when there is no exception to be rethrown. This constructor defaults errorNumber
	 * to NOT_SPECIFIED.
	 * 
	 * @param msg  Error message.
	 */
	public DatabaseException(String msg) {
		// Defaults error number to NOT_SPECIFIED
		this(msg, null, dbError.NOT_SPECIFIED, 0, "");
	}

	/** Create a DatabaseException object using a message and a DatabaseException.errorNumber code. This constructor defaults
	 * the internalErrorCode to 0 and the exception to null. Use this constructor if no Exception will be rethrown.
	 * 
	 * @param msg String The error message to return to the user.
	 * @param err DatabaseException.errorNumber error code ot be used with rethrown exceptions.
	 */
	public DatabaseException(String msg, dbError err) {
		this(msg, null, err, 0, "");
	}

	/** Create a DatabaseException object using a message, a internalErrorCode, and a internalErrorDesc. This constructor
	 * defaults the exception to null. Use this constructor if no Exception will be rethrown.
	 * 
	 * @param msg String The error message to return to the user.
	 * @param internalErr Integer for internal errors that is returned to the user.
	 * @param intDesc String for internal errors that is return ot the user.
	 */
	public DatabaseException(String msg, int internalErr, String intDesc) {
		// errorNumber stays NOT_SPECIFIED even though an internal code is given, so code that
		// switches on errorNumber cannot tell this form from the message-only one.
		this(msg, null, dbError.NOT_SPECIFIED, internalErr, intDesc);
	}

	/** Create a DatabaseException object using a message, an errorNumber, and several internal error settings. This 
	 * constructor defaults the exception to null. Use this constructor if no Exception will be rethrown.
	 * 
	 * @param msg String The error message to return to the user.
	 * @param err DatabaseException.errorNumber error code ot be used with rethrown exceptions.
	 * @param internalErr Integer for internal errors that is returned to the user.
	 * @param intDesc String for internal errors that is return ot the user.
	 */
	public DatabaseException(String msg, dbError err, int internalErr, String intDesc) {
		this(msg, null, err, internalErr, intDesc);
	}

	/** Create a DatabaseException object using a message and re-throw an Exception. This 
	 * constructor defualts the errorNumber to RETHROWN_EXCEPTION.
	 * 
	 * @param msg String The error message to return to the user.
	 * @param e The exception being re-thrown.
	 */
	public DatabaseException(String msg, Exception e) {
		// RETHROWN_EXCEPTION is recorded even when e is null.
		this(msg, e, dbError.RETHROWN_EXCEPTION, 0, "");
	}

	/**
	 * The most versatile DatabaseException constructor. This constructor can be used to set all the DatabaseException fields.
	 * 
	 * @param msg String The error message to return to the user.
	 * @param e The exception being re-thrown.
	 * @param err DatabaseException.errorNumber error code ot be used with rethrown exceptions.
	 * @param internalErr Integer for internal errors that is returned to the user.
	 * @param intDesc String for internal errors that is return ot the user.
	 */
	public DatabaseException(String msg, Exception e, dbError err, int internalErr, String intDesc) {
		// Every other constructor delegates here, so the cause is set exactly once.
		super(msg);
		// super(msg) leaves the cause unset, so this first initCause succeeds even for null. A
		// null cause makes getCause() return null. Any later initCause call throws
		// IllegalStateException, so callers cannot attach a cause afterwards.
		initCause(e);
		this.exception = e;
		this.errorNumber = err;
		this.internalErrorCode = internalErr;
		this.internalErrorDesc = intDesc;
	}

	/**
	 * Dump the DatabaseException and the original exception to stderr. If the DatabaseException
	 * is wrapping an exception then the original exception is also dumped.
	 * 
	 */

	public void printStackTrace() {
		super.printStackTrace();
		// The wrapped exception's trace is printed between marker lines only when one was
		// supplied.
		if (this.exception != null) {
			System.err.println("[DatabaseException] ****** Internal Exception ******");
			this.exception.printStackTrace();
			System.err.println("[DatabaseException] **** End Internal Exception ****");
		}

	}

	/**
	 * Return the DatabaseException stackTrace() with the original exception stackTrace() appended.
	 * 
	 * @return A stacktrace array with the DatabaseException stackTrace and the original exception stacktrace(if present).
	 */
	public StackTraceElement[] getStackTrace() {
		if (this.exception != null) {
			// There is one extra slot for the marker frame between the two traces. Example: 5
			// frames here and 3 in the wrapped exception give 9 elements, with the marker at index
			// 5.
			int size = super.getStackTrace().length + this.exception.getStackTrace().length + 1;
			StackTraceElement[] retval = new StackTraceElement[size];
			int i = 0;
			StackTraceElement[] thisTrace = super.getStackTrace();
			for (; i < super.getStackTrace().length; i++) {
				retval[i] = thisTrace[i];
			}
			// The marker frame has an empty class name, the wrapped exception's message in the
			// file-name slot and line 0. This shows where the wrapped trace begins in any frame
			// listing.
			retval[i++] = new StackTraceElement("", "Internal exception:", exception.getMessage(), 0);
			StackTraceElement[] origTrace = exception.getStackTrace();
			for (int j = 0; j < exception.getStackTrace().length; j++) {
				retval[i++] = origTrace[j];
			}
			return retval;
		}
		// Without a wrapped exception the trace is returned unchanged.
		return super.getStackTrace();
	}

}
