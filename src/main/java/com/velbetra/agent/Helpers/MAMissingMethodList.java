/*
 * Thrown when loading SQLQuery or SQLQueryColumn fails; initialize logs it.
 */
package com.velbetra.agent.Helpers;

final class MAMissingMethodList extends MAException{
	public MAMissingMethodList(){
		super();
	}
}
