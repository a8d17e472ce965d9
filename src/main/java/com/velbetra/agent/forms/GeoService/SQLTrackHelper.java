/*
 * Stores location fixes in a local SQLite TrackData table and manages batching them for upload. A
 * fix is inserted or updated per person, date and line number, with PacketNumber left NULL;
 * markDataForSend then stamps unsent rows with a packet number, updateServerPacketNumber offsets
 * those into server numbering, getDataForSend reads a packet range, and deleteSendedData removes
 * the same range after sending. Every call goes through one TrackDatabaseInitializer, which the
 * constructor and checkDataBase create and reopen, deleting the database file after backing it up
 * when the open error mentions corruption.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import SyncClient.Common.FileHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataTable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jsqlite.Stmt;

public class SQLTrackHelper {
	
    /**
     * Owns the database connection used by every query below; a null database inside it means no
     * query can run.
     */
    TrackDatabaseInitializer dbInitializer;
	
	public SQLTrackHelper() {
		
		init();
	}
	
	private void init() {
		
		// The initializer is created once and reused on later calls, which only reopen the
		// database.
		if (dbInitializer == null) dbInitializer = new TrackDatabaseInitializer();
		jsqlite.Exception ex = dbInitializer.initTrackDatabase();
		 
		 if (ex != null) {
			 
			 LogHelper.ExceptionWrite(ex);
			 
			 // Only errors whose message mentions corruption trigger recovery: the file is copied
			 // aside and deleted, then initialization is tried once more; other errors just stay
			 // logged.
			 if (ex.getMessage().contains("malformed") || ex.getMessage().contains("encrypted")){
				 deleteCorruptedDB();
				 ex = dbInitializer.initTrackDatabase(); 
			 }
		 }
		 // A retry that fails again is logged a second time; nothing is thrown, so callers learn
		 // of failure only through checkDataBase.
		 if (ex != null) LogHelper.ExceptionWrite(ex);
	}
	
	/**
	 * Returns true when a database object exists after the check; a failing check query or a
	 * missing connection triggers init, and the result reflects whether that reopen produced a
	 * database.
	 */
	public boolean checkDataBase() {
		
 		 if (dbInitializer != null && dbInitializer.getDatabase() != null) {
 			 try {
 				 dbInitializer.executeCheckQuery();
 			 } catch (jsqlite.Exception ex) {
 				// A failed probe query is handled by reopening rather than propagating the
 				// exception.
 				init();
 			 }
 			 
 			 if (dbInitializer.getDatabase() == null) return false; 
 			 return true;
 		 }
 		 
 		 init();
 		 
 		if (dbInitializer.getDatabase() == null) return false; 
		
		return true;
	}
	
	/**
	 * Overwrites the row identified by the last three bind positions (PersonId, TrackDate,
	 * LineNumber); indexes follow the placeholders in the SQL string, not the parameter order.
	 */
	public void updateLocationData(String pID, String pTrackDate, Integer pLineNumber, Long pLocationTime, String pLocationStatus, GeoInfo pGeoInfo) throws jsqlite.Exception{
    	
    	String sql = "update TrackData set Accuracy = ?, DataSource = ?, Latitude = ?, Longitude = ?, LocationTime = ?, LocationStatus = ?, CompleteTime = ?, LocEnc = ? where PersonId = ? and TrackDate = ? and LineNumber = ?";
        Stmt stmt = dbInitializer.getDatabase().prepare(sql);
		
	 	// Left unbound when null, so SQLite stores NULL; the same holds for positions 1 to 4 when
	 	// pGeoInfo is null.
	 	if (pLocationTime != null) stmt.bind(5, pLocationTime);
	 	stmt.bind(6, pLocationStatus);
	 	stmt.bind(9, pID);
	 	stmt.bind(10, pTrackDate);
	 	stmt.bind(11, pLineNumber);
	 	
	 	// CompleteTime is the fix time when a GeoInfo is given, otherwise the current time,
	 	// formatted with milliseconds.
	 	Calendar Dcal = Calendar.getInstance();
	 	if (pGeoInfo != null)
	 		Dcal.setTimeInMillis(pGeoInfo.Time);
	 	stmt.bind(7, CmnUtil.DateWithMillisecondToSQLString(Dcal.getTime()));
        
	 	//encoding
	 	Map<String, Object> map = new HashMap<String, Object>();
        // Latitude and Longitude go into the encoding map only with a fix, so without one the
        // encoded value covers CompleteTime alone.
        if (pGeoInfo != null)
        {
        	stmt.bind(1, pGeoInfo.Accuracy);
    		stmt.bind(2, pGeoInfo.dataSource);
    		stmt.bind(3, pGeoInfo.Latitude);
        	stmt.bind(4, pGeoInfo.Longitude);
        	map.put("Latitude", pGeoInfo.Latitude);
	        map.put("Longitude", pGeoInfo.Longitude);
        }
        map.put("CompleteTime", Dcal.getTime());
        
        try
        {
        	// LocEnc packs latitude, longitude and completion time into one string; if encoding
        	// throws, the error is logged, position 8 stays NULL and the row is still written.
        	String s = FieldEncoder.encode(map, new String[] {"Latitude","Longitude","CompleteTime"}); 
	        stmt.bind(8, s);
        }
        catch(Exception ex)
        {
        	LogHelper.ExceptionWrite(ex);
        }
        
        execStatement(stmt);
    }
	
  public void insertLocationData(String pID, String pTrackDate, Integer pLineNumber, Long pLocationTime, String pLocationStatus, GeoInfo pGeoInfo) throws jsqlite.Exception{
    	
       // PacketNumber is written as a literal NULL, so every new row counts as unsent until
       // markDataForSend assigns it a packet.
       String sql = "insert into TrackData (PersonId, TrackDate, LineNumber, Accuracy, DataSource, Latitude, Longitude, LocationTime, LocationStatus, CompleteTime, PacketNumber, LocEnc) " +
    		    " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, ?)";
       Stmt stmt = dbInitializer.getDatabase().prepare(sql);
		
	 	stmt.bind(1, pID);
	 	stmt.bind(2, pTrackDate);
	 	stmt.bind(3, pLineNumber);
	 	// Bind positions here differ from updateLocationData because the column order differs; for
	 	// example Accuracy is 4 here and 1 there.
	 	if (pLocationTime != null) stmt.bind(8, pLocationTime);
	 	stmt.bind(9, pLocationStatus);
	 	
	 	Calendar Dcal = Calendar.getInstance();
	 	if (pGeoInfo != null)
	 		Dcal.setTimeInMillis(pGeoInfo.Time);
	 	stmt.bind(10, CmnUtil.DateWithMillisecondToSQLString(Dcal.getTime()));
        
	 	//encoding
	 	Map<String, Object> map = new HashMap<String, Object>();
        if (pGeoInfo != null)
        {
        	stmt.bind(4, pGeoInfo.Accuracy);
    		stmt.bind(5, pGeoInfo.dataSource);
    		stmt.bind(6, pGeoInfo.Latitude);
        	stmt.bind(7, pGeoInfo.Longitude);
        	map.put("Latitude", pGeoInfo.Latitude);
	        map.put("Longitude", pGeoInfo.Longitude);
        }
        map.put("CompleteTime", Dcal.getTime());
        
        try
        {
        	String s = FieldEncoder.encode(map, new String[] {"Latitude","Longitude","CompleteTime"}); 
	        stmt.bind(11, s);
        }
        catch(Exception ex)
        {
        	LogHelper.ExceptionWrite(ex);
        }
        
        execStatement(stmt);        
    }
	
  public Integer getNextLineNumber(String pID, String pTrackDate) throws jsqlite.Exception {
	  
	  // Line numbers start at 0 for a new person and date: no rows gives COALESCE(NULL, -1) + 1 =
	  // 0, and rows 0 to 4 give 5.
	  String sql = String.format("SELECT CAST(COALESCE(MAX(LineNumber), -1) + 1 AS INTEGER) FROM TrackData WHERE PersonId = '%s' AND TrackDate = '%s'", escapeSqlLiteral(pID), escapeSqlLiteral(pTrackDate));
      DataTable dt = dbInitializer.getDatabase().get_mn_table(sql);

      // Returns null only when the result table is empty, not when the value is 0.
      return (dt.Columns().size() == 0 || dt.Rows().size() == 0) ? null : (Integer) dt.Rows().get(0).get(0);
  }
  
  // Doubles single quotes so the value is safe inside a quoted SQL literal
  private static String escapeSqlLiteral(String value) {
	  // For example a'b becomes a''b; null stays null and is formatted into the query as the text
	  // null.
	  return value == null ? null : value.replace("'", "''");
  }
  
  public Integer getNextPacketNumber() throws jsqlite.Exception {
	  
	  // The outer two-argument MAX keeps the result at least 1: an empty table gives 1, a highest
	  // packet of 7 gives 8, and a highest of -3 gives 1.
	  String sql = "SELECT CAST(MAX(COALESCE(MAX(PacketNumber), 0) + 1, 1) AS INTEGER) FROM TrackData";
	  DataTable dt = dbInitializer.getDatabase().get_mn_table(sql);
      Integer returnValue;
      
      if (dt.Columns().size() == 0 || dt.Rows().size() == 0) returnValue = 0;
      else
      {
	      returnValue = (Integer) dt.Rows().get(0).get(0);
	      
	      // Fallback when the cell does not read back as an Integer: null or empty yields 0,
	      // non-numeric text yields 0, and a decimal string is parsed and truncated, so 8.0
	      // becomes 8.
	      if (returnValue == null) {
	    	  try {
		    	  Object oValue = dt.Rows().get(0).get(0);
		    	  if (CmnUtil.IsNullOrEmpty(oValue))
		    	  {
		    		  returnValue = 0;
		    		  LogHelper.ErrorWrite("Method GetNextPacketNumber returned null or empty value");
		    	  }
		    	  else if (!CmnUtil.isDecimalString(oValue))
		    	  {
		    		  returnValue = 0;
		    		  LogHelper.ErrorWrite("Method GetNextPacketNumber returned incorrect value. [Value] = [" + oValue.toString() + "]");
		    	  }
		    	  else{
		    		  Double dValue = Double.parseDouble(oValue.toString());
		    		  returnValue = dValue.intValue();
		    	  }
	    	  }
	    	  catch (Exception ex) {
	    		  returnValue = 0;
	    		  LogHelper.ExceptionWrite(ex);
	    	  }
	      }
      }
      
      return returnValue;
  }
  
  public Integer getPacketNumberForSend() throws jsqlite.Exception {
	  
	  // Highest local packet number that already has a server number assigned; the 0 fallback
	  // applies only when the result table has no columns or rows.
	  String sql = "SELECT CAST(MAX(PacketNumber) AS INTEGER) FROM TrackData WHERE PacketNumber IS NOT NULL AND ServerPacketNumber IS NOT NULL";
	  DataTable dt = dbInitializer.getDatabase().get_mn_table(sql);
      return (dt.Columns().size() == 0 || dt.Rows().size() == 0) ? Integer.valueOf(0) : (Integer)  dt.Rows().get(0).get(0) ;
  }
  
  public void markDataForSend(String pID, String pTrackDate, Integer pLineNumber, int pPacketNumber) throws jsqlite.Exception {
	  
	  
	  // With a null line number, positions 2 to 5 stay unbound and read as NULL, so the first test
	  // is true and every unpacketed row is stamped.
	  String sql = "UPDATE TrackData " + 
     		"    SET PacketNumber = ? " +
     		"  WHERE PacketNumber IS NULL " +
     		"    AND (? IS NULL OR PersonId <> ? OR TrackDate <> ? OR LineNumber <> ?)";
	  
	  Stmt stmt = dbInitializer.getDatabase().prepare(sql);
	  
	  stmt.bind(1, pPacketNumber);
	  // With a line number given, the row matching that PersonId, TrackDate and LineNumber is left
	  // out, so the fix still being recorded keeps a NULL packet.
	  if (pLineNumber != null)
	  {
	      stmt.bind(2, pLineNumber);
	      stmt.bind(3, pID);
	      stmt.bind(4, pTrackDate);
	      stmt.bind(5, pLineNumber);
	  }
	  
	  execStatement(stmt);        
  }
  
  public DataTable getDataForSend(int pPacketNumber, int packetsInSendBatch) throws jsqlite.Exception {
     	
  	// The range is inclusive on both ends, so packet 10 with a batch of 3 reads packets 7 to 10;
  	// the server number is returned under the PacketNumber column name.
  	String sql = String.format("SELECT LineNumber, Latitude, Longitude, Accuracy, CompleteTime, DataSource" + 
		"        , LocationStatus, LocationTime, PersonId, ServerPacketNumber AS PacketNumber, LocEnc " +
		"     FROM TrackData " +
		"    WHERE PacketNumber IS NOT NULL AND PacketNumber <= %s " +
		"      AND PacketNumber >= %s - %s", pPacketNumber, pPacketNumber, packetsInSendBatch);
  	DataTable table = dbInitializer.getDatabase().get_mn_table(sql);
  	
  //decoding
  	EncodeLocation.ProcessLocation(table); 
  	
      return table; 
  }
  
  public void deleteSendedData(Integer packetNumber, int packetsInSendBatch) throws jsqlite.Exception{
  	
	  // The lower bound is inclusive. For example, 10 and 3 delete packets 7 to 10, the same
	  // range that getDataForSend with the same values reads.
	  String sql = "DELETE FROM TrackData" + 
			    		 "      WHERE PacketNumber IS NOT NULL AND PacketNumber <= ?" + 
			    		 "        AND PacketNumber >= ? - ?";
	  Stmt stmt = dbInitializer.getDatabase().prepare(sql);
	  // The same packet number fills both bounds, so the upper limit and the base of the lower
	  // limit cannot drift apart.
	  stmt.bind(1, packetNumber);
	  stmt.bind(2, packetNumber);
	  stmt.bind(3, packetsInSendBatch);
	  execStatement(stmt);               
  }
  
  public void updateServerPacketNumber(Integer serverPacketNumber) throws jsqlite.Exception{  	
      // Each packet gets the server offset added, for example offset 100 and packet 3 give 103;
      // rows already numbered keep their value.
      String sql = "UPDATE TrackData" +
    		  " SET ServerPacketNumber = ? + PacketNumber" +
    		  " WHERE PacketNumber IS NOT NULL AND ServerPacketNumber IS NULL";
      
      Stmt stmt = dbInitializer.getDatabase().prepare(sql);
      stmt.bind(1, serverPacketNumber);
      execStatement(stmt);      
  }
    
  /**
   * Steps until SQLite reports no more rows; close runs in finally so the statement is released
   * even when a step throws.
   */
  private static void execStatement(Stmt st) throws jsqlite.Exception {
	    try { 
	    	while(st.step());	    	
	    }
	    finally {        	
	        st.close();	       
	    }   
	}
  
  public Integer getAffectedRows() throws jsqlite.Exception {
	  
	  // CHANGES() counts rows touched by the most recent insert, update or delete on this
	  // connection, so call it right after the write of interest.
	  String sql = "SELECT CHANGES()";
	  DataTable dt = dbInitializer.getDatabase().get_mn_table(sql);
      return (dt.Columns().size() == 0 || dt.Rows().size() == 0) ? null : (Integer) dt.Rows().get(0).get(0) ;
  }
  
  private static boolean deleteCorruptedDB() {
      try {
      	// The damaged file is kept under the same name plus # before deletion; any failure is
      	// logged and reported as false.
      	FileHelper.copy(MnGlobals.getInstance().Pars.GetTrackDatabaseName(), MnGlobals.getInstance().Pars.GetTrackDatabaseName()+"#");
      	FileHelper.DeleteFile(MnGlobals.getInstance().Pars.GetTrackDatabaseName());
      } catch (Exception ex) {
      	LogHelper.ExceptionWrite(ex);
      	return false;
      }
      
      return true;
  }
}
