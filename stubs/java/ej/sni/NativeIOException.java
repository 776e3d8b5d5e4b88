/*
 * Stand-in for MicroEJ's SNI NativeIOException, which no registry serves.
 */
package ej.sni;

import java.io.IOException;

/**
 * An I/O error thrown by a native, with its error code.
 */
public class NativeIOException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * Creates an exception.
	 *
	 * @param errorCode
	 *                  the error code
	 * @param message
	 *                  the message
	 */
	public NativeIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
}
