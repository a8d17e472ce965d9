/*
 * Stores upload commands as rows of the SQLite table UploadQueue and tracks each one by an integer
 * status. placeSyncCommand serializes a command with TransferCommandBuilder and inserts it as
 * placed. getTopItem picks the next placed or failed row with fewer than five attempts, and
 * updateStatus, updateAttemptCount and setResultData record progress and results. The database
 * handle is static and shared by every instance: the first constructor opens it through
 * QueueDatabaseInitializer, and close clears it so a later constructor reopens it.
 */
package com.velbetra.agent.forms.OnSyncService;

import Common.CmnUtil;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandBuilder;

import SyncClient.Common.FileHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.DataItem.MADatabase;
import com.velbetra.agent.Helpers.MAException;

import java.io.IOException;
import java.util.ArrayList;

import jsqlite.Stmt;

public class PersistentQueue {
	
	/**
	 * Stored in the Status column; getTopItem and getItemsCountForUpload only pick rows with
	 * status 0 or 2.
	 */
	public static final int QUEUE_ITEM_PLACED = 0;
	public static final int QUEUE_ITEM_SUCCESS = 1;
	public static final int QUEUE_ITEM_FAILED = 2;
	public static final int QUEUE_ITEM_CANCELLED = 3;
	public static final int QUEUE_ITEM_IN_PROCESS = 4;

	/**
	 * Rows whose AttemptCount has reached this value are skipped by getTopItem and
	 * getItemsCountForUpload until resetAttemptCount sets it back to 0.
	 */
	private static final int ATTEMPT_COUNT_LIMIT = 5;
	
	private static MADatabase maDatabase = null;
 
	public PersistentQueue() throws jsqlite.Exception, IOException, MAException{
	   if (maDatabase == null)
	      init();
	}
	
	/**
	 * initQueueDatabase reports failure by returning the exception rather than throwing it. When
	 * the message mentions a malformed or encrypted file, the file is set aside and deleted, and
	 * initialization is tried once more. Any exception left after that is thrown, and maDatabase
	 * stays null.
	 */
	private void init() throws IOException, MAException, jsqlite.Exception{
      
      QueueDatabaseInitializer dbInitializer = new QueueDatabaseInitializer();
      jsqlite.Exception exception = dbInitializer.initQueueDatabase();
      
      if (exception != null){
         LogHelper.ExceptionWrite(exception);
         if (exception.getMessage().contains("malformed") || exception.getMessage().contains("encrypted")){
            deleteCorruptedDB();
            exception = dbInitializer.initQueueDatabase();
         }
      }

      if (exception != null)
         throw exception;
       
       maDatabase = dbInitializer.getDatabase();
    }
 
	public MADatabase getDatabase() {
		return maDatabase;
	}
	
	/**
	 * Copies the queue file to the same name with "#" appended before deleting it, so the damaged
	 * data stays on disk. Any failure is logged and reported as false, which init does not check.
	 */
	private static boolean deleteCorruptedDB(){
       boolean success = false;
       try{        
          FileHelper.copy(MnGlobals.getInstance().Pars.GetQueueDatabaseName(), MnGlobals.getInstance().Pars.GetQueueDatabaseName()+"#");
          FileHelper.DeleteFile(MnGlobals.getInstance().Pars.GetQueueDatabaseName());
          success = true;
       }catch (Exception ex){
          LogHelper.ExceptionWrite(ex);
       }
       return success;
    }
	
	/**
	 * Clearing the shared handle makes the next PersistentQueue constructor reopen the database.
	 */
	public void close() throws jsqlite.Exception{
		maDatabase.close();
		maDatabase = null;
	}

	public void placeSyncCommand(OnSyncCommand syncCommand) throws IOException, OnSyncException, jsqlite.Exception {	   
	   placeSyncCommand(syncCommand, false);
	}
	
	   public void placeSyncCommand(OnSyncCommand syncCommand, boolean IsDump) throws IOException, OnSyncException, jsqlite.Exception {        
	      TransferCommandBuilder cmdBuilder = new TransferCommandBuilder();
        // IsDump is passed through to TransferCommandBuilder. The built raw command bytes become
        // the Data column, and the command key, as a string, becomes the row Id.
        CommandEx cmdEx = cmdBuilder.build(syncCommand, IsDump);

		QueueItem qi = new QueueItem();
		qi.data = cmdEx.GetRawCommand();
		qi.Id = syncCommand.getKey().toString();
		qi.Title = syncCommand.getName();
		qi.Priority = 0;
		qi.Status = QUEUE_ITEM_PLACED;
		qi.FileName = syncCommand.getFileName();
		qi.Description = syncCommand.getDescription();
		qi.DescriptionImage = syncCommand.getDescriptionImage();
		qi.DescriptionResource = syncCommand.getDescriptionResource();
		placeQueueItem(qi);
	}
	
	/**
	 * Parameters 6 to 9 are bound only when the value is non-null; an unbound SQLite parameter is
	 * NULL, so absent optional fields are stored as NULL. AttemptCount starts at 0, and PlaceTime
	 * gets local time, which orders getItems and getTopItem.
	 */
	public void placeQueueItem(QueueItem item) throws jsqlite.Exception{
		String query = "insert into UploadQueue (Id, Title, Status, PlaceTime, Priority, AttemptCount, Data, FileName, Description, DescriptionImage, DescriptionResource) values (?, ?, ?, datetime('now', 'localtime'), ?, 0, ?, ?, ?, ?, ?)";
		Stmt stmt = maDatabase.prepare(query);
		stmt.bind(1, item.Id);
		stmt.bind(2, item.Title);
		stmt.bind(3, item.Status);
		stmt.bind(4, item.Priority);
		stmt.bind(5, item.data);
		if (item.FileName != null) stmt.bind(6, item.FileName);
		if (item.Description != null) stmt.bind(7, item.Description);
		if (item.DescriptionImage != null) stmt.bind(8, item.DescriptionImage);
		if (item.DescriptionResource != null) stmt.bind(9, item.DescriptionResource);
		execStmt(stmt);
	}
	
	/**
	 * Steps until the statement reports no more rows, then closes it in finally so the statement
	 * is released even when step throws.
	 */
	private void execStmt(Stmt stmt) throws jsqlite.Exception{
		try{
			while (stmt.step());
		}
		finally{
			stmt.close();
		}
	}
	
	public ArrayList<QueueItem> getItems() throws jsqlite.Exception{
		ArrayList<QueueItem> items = new ArrayList<QueueItem>();
		// Leaves out Data, ResultData and DescriptionImage, so those fields stay null on the
		// returned items; the getBinary methods read them.
		String query = "select Id, Title, Status, Priority, FileName, Description, DescriptionResource from UploadQueue order by PlaceTime";
		DataTable table = maDatabase.get_mn_table(query);

		for (DataRow row : table.Rows()){		   
		   items.add(getQueueItemFromDataRow(row));
		}
		return items;
	}

	public void remove(String id) throws jsqlite.Exception {
		String query = "delete from UploadQueue where Id = ?";
		Stmt stmt = maDatabase.prepare(query);
		stmt.bind(1, id);
		execStmt(stmt);
	}

	public QueueItem getItem(String id) throws jsqlite.Exception {
		// escape quotes so the id can't break out of the SQL literal
		String escapedId = id == null ? null : id.replace("'", "''");
		String query = "select Id, Title, Status, Priority, FileName, Description, DescriptionResource from UploadQueue where id = '" + escapedId + "'";
		DataTable table = maDatabase.get_mn_table(query);
		return table.Rows().size() > 0 ? getQueueItemFromDataRow(table.Rows().get(0)) : null;
	}
	
	private QueueItem getQueueItemFromDataRow(DataRow row) {
	   QueueItem queueItem = new QueueItem();
      queueItem.Id = (String)row.getByName("Id");
      queueItem.Title = (String)row.getByName("Title");
      queueItem.Status = (Integer)row.getByName("Status"); 
      queueItem.Priority = (Integer)row.getByName("Priority");
      queueItem.FileName = (String)row.getByName("FileName");
      queueItem.Description = (String)row.getByName("Description");
      queueItem.DescriptionResource = (String)row.getByName("DescriptionResource");
      return queueItem;
	}
	
	public byte[] getBinaryData(String id) throws jsqlite.Exception	{
		return getBinaryColumnData(id, "Data");
	}

	public byte[] getBinaryResultData(String id) throws jsqlite.Exception	{
		return getBinaryColumnData(id, "ResultData");
	}
	
	public byte[] getBinaryDescriptionImageData(String id) throws jsqlite.Exception  {
	   return getBinaryColumnData(id, "DescriptionImage");
   }
   

	/**
	 * columnName goes straight into the SQL; this class only passes the fixed names Data,
	 * ResultData and DescriptionImage. Returns the bytes of the first matching row, or null when
	 * no row has that id.
	 */
	private byte[] getBinaryColumnData(String id, String columnName) throws jsqlite.Exception{
		String query = "select " + columnName + " from UploadQueue where id = ?"; 
		Stmt stmt = maDatabase.prepare(query);
		stmt.bind(1, id);
		try{
			if (stmt.step())
				return stmt.column_bytes(0);
			else
				return null;
		}
		finally{
			stmt.close();
		}
	}
		
	public void updateStatus(String id, int status, String statusText) throws jsqlite.Exception{
		String query = "update UploadQueue set Status = ?, StatusText = ?, UpdateTime = datetime('now', 'localtime') where Id = ?";
		Stmt stmt = maDatabase.prepare(query);
		stmt.bind(1, status);
		stmt.bind(2, statusText);
		stmt.bind(3, id);
		execStmt(stmt);
	}
	
	public void updateAttemptCount(String id) throws jsqlite.Exception{
		String query = "update UploadQueue set AttemptCount = AttemptCount + 1 where Id = ?";
		Stmt stmt = maDatabase.prepare(query);
		stmt.bind(1, id);
		execStmt(stmt);
	}
	
	/**
	 * A null or empty id resets AttemptCount on every failed or cancelled row. Otherwise only the
	 * given row is reset, and only if it is failed or cancelled, so placed, succeeded and
	 * in-process rows keep their counts.
	 */
	public void resetAttemptCount(String id) throws jsqlite.Exception{
	    Stmt stmt;
	    if (CmnUtil.IsNullOrEmpty(id)){
           String query = "update UploadQueue set AttemptCount = 0 where Status = ? OR Status = ?";
           stmt = maDatabase.prepare(query);
           stmt.bind(1, QUEUE_ITEM_FAILED);
           stmt.bind(2, QUEUE_ITEM_CANCELLED);
	    }
	    else{
           String query = "update UploadQueue set AttemptCount = 0 where Id = ? AND (Status = ? OR Status = ?)";     
           stmt = maDatabase.prepare(query);
           stmt.bind(1, id);
           stmt.bind(2, QUEUE_ITEM_FAILED);
           stmt.bind(3, QUEUE_ITEM_CANCELLED);
	    }
       execStmt(stmt);
    }
	
	
	public QueueItem getTopItem() throws jsqlite.Exception {
      // The left join pairs every row with any in-process row, so q1.id is null only when no item
      // is in process. While one is, nothing is returned, and the queue hands out one item at a
      // time. Among candidates, the highest Priority wins, then the oldest PlaceTime, then the
      // lower Status, so a placed row goes before a failed one placed at the same time.
      String query = "select q.Id, q.Title, q.Status, q.Priority, q.FileName, q.Description, q.DescriptionResource from UploadQueue q "
              + String.format("left join UploadQueue q1 on q1.status = %s ", QUEUE_ITEM_IN_PROCESS)
              + "where  q1.id is null and (q.Status = 0 or q.Status = 2) "
              + String.format("and q.AttemptCount < %s ", ATTEMPT_COUNT_LIMIT)
              + "order by q.Priority desc, q.PlaceTime, q.Status limit 1";
      DataTable table = maDatabase.get_mn_table(query);
      return table.Rows().size() > 0 ? getQueueItemFromDataRow(table.Rows().get(0)) : null;
   }
	
	/**
	 * Turning in-process rows into failed ones unblocks getTopItem, which returns nothing while
	 * any row is in process. It also makes those rows eligible again, since status 2 is
	 * selectable.
	 */
	public void resetInProcessStatus() throws jsqlite.Exception {
      String query = "update UploadQueue set Status = ?, StatusText = ? where Status = ?";
      Stmt stmt = maDatabase.prepare(query);
      stmt.bind(1, QUEUE_ITEM_FAILED);
      stmt.bind(2, "Reset due to service restart");
      stmt.bind(3, QUEUE_ITEM_IN_PROCESS);
      execStmt(stmt);
   }
		
	/**
	 * Marks the row succeeded; deleteOldEntries later removes succeeded rows placed before the
	 * current day.
	 */
	public void setResultData(String id, byte[] data) throws jsqlite.Exception{
		String query = "update UploadQueue set Status = ?, StatusText = ?, ResultData = ?, UpdateTime = datetime('now', 'localtime') where Id = ?";
		Stmt stmt = maDatabase.prepare(query);
		stmt.bind(1, QUEUE_ITEM_SUCCESS);
		stmt.bind(2, "Success");
		stmt.bind(3, data);
		stmt.bind(4, id);
		execStmt(stmt);
	}

	/**
	 * Sets the row's Priority one above the highest among placed and failed rows, so getTopItem
	 * picks it next. For example, with a current maximum of 3 it becomes 4. A null or empty id
	 * does nothing.
	 */
	public void moveItemToTop(String id) throws jsqlite.Exception {
      if (!CmnUtil.IsNullOrEmpty(id)){
         String query =   "UPDATE UploadQueue "
                        + "SET Priority = (SELECT MAX(Priority) + 1 FROM UploadQueue WHERE Status = '0' OR Status = '2') "
                        + "WHERE id = ?";
         Stmt stmt = maDatabase.prepare(query);
         stmt.bind(1, id);
         execStmt(stmt);
      }
   }
   
   /**
    * Uses the same filter as getTopItem but without the in-process check, so it counts waiting
    * items even while another is uploading. A query error is logged and 0 is returned.
    */
   public int getItemsCountForUpload() {
      int count = 0;
      String query = "select CAST(count(*) AS INTEGER) from UploadQueue where (Status = 0 or Status = 2) "
              + String.format("and AttemptCount < %s ", ATTEMPT_COUNT_LIMIT);      
      try {
         DataTable table = maDatabase.get_mn_table(query);
         if (table.Rows().size() != 0){
            Integer rowCount = (Integer)table.Rows().get(0).get(0);
            count = rowCount == null ? 0 : rowCount;
         }
      } catch (jsqlite.Exception ex) {
         LogHelper.ExceptionWrite(ex);
      }      
      return count;
   }
   
}
