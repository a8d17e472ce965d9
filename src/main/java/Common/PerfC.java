/*
 * Measures elapsed time between named checkpoints in milliseconds, using
 * SystemClock.elapsedRealtime. The constructor records the first checkpoint and AddCp appends
 * more. TraceList writes each checkpoint's duration up to the next one, the last one's duration up
 * to the call, and the total to the SQL log.
 */
package Common;

import SyncClient.LogHelper;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;

public class PerfC {
	private ArrayList<CheckItem> checkItems;
	
	public PerfC(String checkPointName){
		checkItems = new ArrayList<PerfC.CheckItem>();
		
		checkItems.add(0, new CheckItem(checkPointName));
	}
	
	public void AddCp(String checkPointName){
		checkItems.add(checkItems.size(), new CheckItem(checkPointName));
	}
	
	public void TraceList() throws IOException {
		if (checkItems.size() < 1)
			return;
		
		long endCheckpointTime = SystemClock.elapsedRealtime();
		
		StringBuilder out = new StringBuilder();
		
		// For checkpoints stamped at 100 and 250 and a TraceList call at 400, the lines read 150,
		// 150 and a total of 300.
		for (int i = 0; i < checkItems.size() - 1; i++){
			out.append(String.format("-->   %1s  time: %2s\r\n", checkItems.get(i).Name, checkItems.get(i + 1).CheckpointSetTime - checkItems.get(i).CheckpointSetTime));			
		}
		
		out.append(String.format("-->   %1s  time: %2s\r\n", checkItems.get(checkItems.size() - 1).Name, endCheckpointTime - checkItems.get(checkItems.size() - 1).CheckpointSetTime));
		
		out.append(String.format("Total time: %1s\r\n", endCheckpointTime - checkItems.get(0).CheckpointSetTime));
		
		LogHelper.SqlWrite(out.toString());
	}
	
	public class CheckItem{
    	public String Name;
    	public long CheckpointSetTime;
    	
    	public CheckItem(String name){    	
        	Name = name;
        	// Stamped when the item is created, so each checkpoint marks the moment it was added.
        	CheckpointSetTime = SystemClock.elapsedRealtime();
        }
	}
}
