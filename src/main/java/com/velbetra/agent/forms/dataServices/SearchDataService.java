/*
 * Sends an online "Search" command with the search text and the map center's latitude and
 * longitude. The reply goes straight to the caller's callback.
 */
package com.velbetra.agent.forms.dataServices;

import BradeRio.Infrastructure.ConnectorException;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

import java.io.IOException;

public class SearchDataService extends BaseDataService {

    public SearchDataService(OnSyncDirectConnector connector) {
        super(connector);
    }

    /**
     * The command runs directly through the connector and is not queued; mapCenter must be
     * non-null because both coordinates are read from it.
     */
    public void getSearchResult(String searchString, LatLng mapCenter,
                                final OnSyncDirectConnector.OnSyncClientDirect onSyncClient) throws IOException, OnSyncException, ConnectorException {
        OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand("Search");
        cmd.addParameter(ParamConverter.getByValue("FindVal", searchString));
        cmd.addParameter(ParamConverter.getByValue("Latitude", mapCenter.latitude));
        cmd.addParameter(ParamConverter.getByValue("Longitude", mapCenter.longitude));
        connector.ExecOnlineCommand(cmd, onSyncClient, false);
    }
}
