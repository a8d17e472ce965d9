/*
 * Holds the connector shared by the data services; subclasses check it for null before sending.
 */
package com.velbetra.agent.forms.dataServices;

import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

public class BaseDataService {
	protected OnSyncDirectConnector connector;
	
	public BaseDataService(OnSyncDirectConnector connector) {
		this.connector = connector;
	}

}
