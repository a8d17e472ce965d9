/*
 * Activity for trying out online sync by hand. onCreate builds an OnlineServiceController backed
 * by a file cache at Parameters.OnlineCachePath, with this activity as the client that receives
 * callbacks. sendMessage and checkQueue each build a "PlaceMessage" command from the text in
 * edit_message plus a random key; the first hands it to the controller, the second writes it into
 * a new PersistentQueue. Received commands and errors are only reported as short toasts.
 */
package com.velbetra.agent.forms;

import BradeRio.Infrastructure.CacheProvider;
import BradeRio.Infrastructure.DataMapper;
import BradeRio.Infrastructure.FileCacheProvider;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnlineServiceController;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class OnlineSyncTest extends Activity implements OnlineServiceController.OnSyncClient {

	private OnlineServiceController onlineServiceController;
	/**
	 * Read once when the activity is constructed, so it sees the Parameters object MnGlobals holds
	 * at that moment.
	 */
	private final Parameters globalData = MnGlobals.getInstance().Pars;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.online_sync_test);
        

        // The cache has to exist before the controller, which takes it along with this activity as
        // both context and callback client.
        CacheProvider cache = new FileCacheProvider(new File(globalData.OnlineCachePath), new DataMapper());
        onlineServiceController = new OnlineServiceController(this, this, cache);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	
	@Override
	public void commandReceived(OnSyncCommand command) {
		// Only the command key is shown; the command's other contents are not inspected.
		Toast.makeText(this, "Message Received: " + command.getKey(), Toast.LENGTH_SHORT).show();
		
	}


	@Override
	public void commandError(Object key, Exception exception) {
		Toast.makeText(this, "Error: " + key + ":" + exception.toString(), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void serviceConnected() {
	}

	@Override
	public void serviceDisconnected() {
	}

    /**
     * Each call sends a new command with a fresh random UUID key, so repeated taps never reuse a
     * key.
     */
    public void sendMessage(View view) throws OnSyncException, UnsupportedEncodingException 
    {
        String textMessage = getTextMessage();
    	OnSyncCommand cmd = prepareCommand(textMessage);
    	DataKey dk = GetExampleKey(); 
        cmd.addKey(dk, true);
    	onlineServiceController.placeCommandCacheResult(cmd);
    }
    
    /**
     * Unlike sendMessage, this skips the controller and stores the command directly through a
     * PersistentQueue created for this call.
     */
    public void checkQueue(View view) throws jsqlite.Exception, IOException, MAException, OnSyncException 
    {
        String textMessage = getTextMessage();
    	OnSyncCommand cmd = prepareCommand(textMessage);
    	DataKey dk = GetExampleKey(); 
        cmd.addKey(dk, true);
        PersistentQueue persistentQueue = new PersistentQueue();
    	persistentQueue.placeSyncCommand(cmd);
    }
    
    private OnSyncCommand prepareCommand(String message) throws UnsupportedEncodingException, OnSyncException
    {
    	// The command carries a single "Message" parameter with the raw text, so an empty field
    	// sends an empty string.
    	OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand("PlaceMessage");
        cmd.addParameter(ParamConverter.getByValue("Message", message));
        
        return cmd;
    }

	private String getTextMessage() {
		EditText editText = (EditText)findViewById(R.id.edit_message);
        return editText.getText().toString();
	}

	private DataKey GetExampleKey(){
    	DataKey dk = new DataKey();
    	
    	dk.set("KeyItem", UUID.randomUUID().toString());
		return dk;
    }
}
