package com.renrevik.registry.eclipse.util;

/**
 * An exception that is to be used primarily by the Renrevik Registry Eclipse plugin classes
 * 
 *
 */
public class RenrevikException extends Exception {

	/**
	 * Constructor for RenrevikException.
	 */
	public RenrevikException() {
		super();
	}

	/**
	 * Constructor for RenrevikException.
	 * @param pMessage
	 */
	public RenrevikException(String pMessage) {
		// The message becomes the text returned by getMessage().
		super(pMessage);
	}

}
