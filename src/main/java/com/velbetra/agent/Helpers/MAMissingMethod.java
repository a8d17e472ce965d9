/*
 * Thrown by MADataStorage.getSQLQuery when a query name isn't loaded.
 */
package com.velbetra.agent.Helpers;

final class MAMissingMethod extends MAException {

	public MAMissingMethod(String message) {
		super(message);
	}	
}
