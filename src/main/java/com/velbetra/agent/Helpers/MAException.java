/*
 * Checked exception base that this package's method and SQL errors extend.
 */
package com.velbetra.agent.Helpers;

public class MAException extends Exception {
	
	public MAException() {
		super();
	}

	public MAException(String message) {
		super(message);
	}
}
