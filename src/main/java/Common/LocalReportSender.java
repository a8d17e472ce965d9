/*
 * Handles a crash report by first reading the crash-dump settings (on-sync method name and person
 * id) from the "Pars.Get" data item. It then builds a text dump and appends it to the local
 * exception log. Next it tries to send the dump to the server, either as a transfer command built
 * from an OnSyncCommand (when a method name was read) or as a raw CMD_CRASH_DUMP command. If
 * sending throws, the OnSyncCommand is placed in a PersistentQueue. The steps share the dump text,
 * the command and the settings through instance fields, so send must read the settings before
 * building the dump and the command.
 */
package Common;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.Infrastructure.OnSyncHttpClient;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandBuilder;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.content.Context;
import android.util.Log;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LocalReportSender implements ReportSender {
	/**
	 * Read once when the class is loaded and shared by every instance; supplies client id, device
	 * id, version and the log file path.
	 */
	static final Parameters pars = MnGlobals.parameters();    
	private String _crashDump;
    private OnSyncCommand onSyncCmd;
    /**
     * Stays empty unless readParamsFromPars finds a non-empty CrashDumpOnSyncMethod value; empty
     * selects the raw CMD_CRASH_DUMP path.
     */
    private String crashDumpOnSyncMethod = CmnUtil.EmptyString;
    private String PersonId = CmnUtil.EmptyString;
    
    public LocalReportSender(Context ctx) {
    }
    
    private boolean isOnSyncCommand(){
    	return !crashDumpOnSyncMethod.equals(CmnUtil.EmptyString);
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
    	// Must run first: createDump writes PersonId and createOnSyncCommand uses both settings.
    	// Exceptions from any later step are only logged here.
    	readParamsFromPars();
    	
    	try {
    		createDump(report);
    		createOnSyncCommand(_crashDump);
    		startOnSyncCommand();
		} catch (IOException e) {
			Log.e("TAG", "IO ERROR", e);
		} catch (OnSyncException e) {
			Log.e("TAG", "On Sync", e);
		} catch (URISyntaxException e) {
			Log.e("TAG", "Uri", e);
		} catch (Exception e) {
			Log.e("TAG", "Exception", e);
		}
    }
    
    /**
     * Rebuilds the whole dump on each call; every line ends with CRLF and the report fields follow
     * in the map's iteration order.
     */
    private void createDump(CrashReportData report) throws Exception{
    	_crashDump = CmnUtil.EmptyString;
    	
    	_crashDump += "[START_DUMP---------------------------------------------------------------------]\r\n";
        _crashDump += "[Local mobile time] = " + CmnUtil.getNow().toString() + "\r\n";
        _crashDump += "[ClientID] = " + pars.ClientId + "\r\n";
        
        // The PersonId line appears only when a person id was found.
        if (!CmnUtil.IsNullOrEmpty(PersonId))
        	_crashDump += "[PersonId] = " + PersonId + "\r\n";
        
        boolean isConfigFileExists = Parameters.isConfigFileExists();
        
        _crashDump += "[IsExistsConfigFile] = " + Boolean.toString(isConfigFileExists) + "\r\n";
        _crashDump += "[ClientIDFromConfigFile] = " + Parameters.getParameterByNameFromConfigFile("ManagerId") + "\r\n";
        _crashDump += "[DataSchemeFromConfigFile] = " + Parameters.getParameterByNameFromConfigFile("DataScheme") + "\r\n";
        _crashDump += "[ServerUrlFromConfigFile] = " + Parameters.getParameterByNameFromConfigFile("ServerUrl") + "\r\n";
        _crashDump += "[DeviceID] = " + pars.UniqueDeviceId + "\r\n";
        
        _crashDump += "\r\n";

        for (Map.Entry<ReportField, String> aSet : report.entrySet()) {
            _crashDump += "[" + aSet.getKey().name() + "] = " + aSet.getValue() + "\r\n";
        }
        
    	_crashDump = _crashDump + "[END_DUMP-----------------------------------------------------------------------]\r\n \r\n";
    	
        // Written to the local log before any sending, so the dump is kept on the device even when
        // sending and queueing both fail.
        LogHelper.AppendToErrorsLog(pars.getExceptionLogFile(), _crashDump);
    }
    
    /**
     * Fields are never cleared here, so values found by an earlier call stay in place when nothing
     * new is found or the data item fails to load.
     */
    private void readParamsFromPars(){
    	DataItem di;

        try {
	    	di = new MADataContext().getDataItem("Pars.Get");
	    	di.refresh();
        } catch (Exception ex) {
        	// Loading or refresh failure leaves the current settings unchanged.
        	return;
        }

		if (di != null && di.getRowsCount() != 0){
			int i = 0;
			
			// Takes the first row with a non-empty method name, and PersonId from that same row if
			// it is non-empty there.
			if (di.isColumnExist("CrashDumpOnSyncMethod")){
                for (i = 0; i < di.getRowsCount(); i++) {
        			Object val = di.getField("CrashDumpOnSyncMethod", i);
        			
        			if (!CmnUtil.IsNullOrEmpty(val)){
        				crashDumpOnSyncMethod = val.toString();
        				
        				val = di.getField("PersonId", i);
        				
        				if (!CmnUtil.IsNullOrEmpty(val))
        					PersonId = val.toString();
        				
        				break;
        			}
        		}
			}
			
			// Fallback: when no PersonId came with the method row, the first row with a non-empty
			// PersonId is used.
			if (CmnUtil.IsNullOrEmpty(PersonId) && di.isColumnExist("PersonId")){
                for (i = 0; i < di.getRowsCount(); i++) {
        			Object val = di.getField("PersonId", i);
        			
        			if (!CmnUtil.IsNullOrEmpty(val)){
        				PersonId = val.toString();
        				break;
        			}
        		}
			}
		}
    }
    
    private void createOnSyncCommand(String crashDump) throws Exception{
    	DataKey queueKey = new DataKey();
		
		// A fresh random UUID key is made on each call, so every command gets a distinct queue
		// key.
		queueKey.set("UUID", UUID.randomUUID().toString());
		
    	onSyncCmd = new OnSyncCommand(crashDumpOnSyncMethod);
    	String currentDataTime = CmnUtil.getNow().toString() ;
    			
    	onSyncCmd.addKey(queueKey, true);
    	
    	onSyncCmd.addParameter(ParamConverter.getByValue("OfflineClientId", pars.ClientId));
    	onSyncCmd.addParameter(ParamConverter.getByValue("LogPersonId", PersonId));
    	onSyncCmd.addParameter(ParamConverter.getByValue("PersonId", PersonId));
    	onSyncCmd.addParameter(ParamConverter.getByValue("DeviceId", pars.UniqueDeviceId));
    	onSyncCmd.addParameter(ParamConverter.getByValue("ApplicationVersion", pars.VelbetraVersion));
    	onSyncCmd.addParameter(ParamConverter.getByValue("LocalMobileTime", currentDataTime));
    	// Person id "42" gives the file name "CrashDump 42".
    	onSyncCmd.addParameter(ParamConverter.getByValue("FileName", "CrashDump " + PersonId));
        onSyncCmd.addParameter(ParamConverter.getByValue("FileExtension", ".txt"));
        onSyncCmd.addParameter(ParamConverter.getByValue("FileType", "CrashDump"));
        onSyncCmd.addParameter(ParamConverter.getByValue("DumpData", crashDump));
        onSyncCmd.setDescription(MnGlobals.str("dbr_CrashDump_QueueDescription"), true);
    }
    
    /**
     * Any exception from building or sending falls through to addDumpInQueue, so the dump is
     * queued for a later attempt instead of being lost.
     */
    private void startOnSyncCommand() {
		CommandEx crashCommand;
		
		try{
		if (isOnSyncCommand()){			
			TransferCommandBuilder b = new TransferCommandBuilder();					
			crashCommand = b.build(onSyncCmd, crashDumpOnSyncMethod.equals(CmnUtil.EmptyString));
		}
		else{
			crashCommand = new CommandEx("CMD_CRASH_DUMP", null);
			crashCommand.Append(_crashDump);
		}
		
		OnSyncHttpClient client = new OnSyncHttpClient();
		client.SendCommand(crashCommand.GetRawCommand(), null);
		} catch (IOException e) {
			Log.e("TAG", "IO ERROR", e);
			
			addDumpInQueue();
		} catch (OnSyncException e) {
			Log.e("TAG", "On Sync", e);
			
			addDumpInQueue();			
		} catch (URISyntaxException e) {
			Log.e("TAG", "Uri", e);
			
			addDumpInQueue();			
		} catch (Exception e) {
			Log.e("TAG", "Exception", e);
			
			addDumpInQueue();
		}
  	}
    
    /**
     * If no command exists yet, re-reads the settings and builds one from the current dump. The
     * flag passed to placeSyncCommand is true when no on-sync method name is set. Failures here
     * are only written to the exception log.
     */
    private void addDumpInQueue(){
		try {
			if (onSyncCmd == null){
	    		readParamsFromPars();
	    		createOnSyncCommand(_crashDump);
	    	}
			
			PersistentQueue queue = new PersistentQueue();		
			queue.placeSyncCommand(onSyncCmd, crashDumpOnSyncMethod.equals(CmnUtil.EmptyString));
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
    }
}
