/*
 * Opens the queue database at the configured path and brings the UploadQueue table to the schema
 * in queueFields, a map from column name to SQL type. initQueueDatabase creates the table when it
 * is absent, or otherwise adds missing columns, and then purges old rows. Failures are returned
 * rather than thrown, so the caller can decide whether to retry. getDatabase yields the opened
 * handle afterwards.
 */
package com.velbetra.agent.forms.OnSyncService;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.DataItem.MADatabase;

import java.util.HashMap;
import java.util.Map;

public class QueueDatabaseInitializer {

   private static final int DAYS_LIMIT = 7;
   
   private String keyField;
   private HashMap<String, String> queueFields = null;
   private MADatabase queueDatabase = null;
  
   public QueueDatabaseInitializer(){
      fillTableFields();
   }
   
   public MADatabase getDatabase(){
      return queueDatabase;
   }
   
   /**
    * The map serves as both the create-table definition and the reference for upgrades;
    * isNeedUpgradeQueueTable compares the table against its 14 entries.
    */
   private void fillTableFields(){
      queueFields = new HashMap<String, String>();
      keyField = "Id";
      queueFields.put("Id", "varchar");
      queueFields.put("Title", "varchar");
      queueFields.put("FileName", "varchar");
      queueFields.put("Description", "varchar");
      queueFields.put("DescriptionResource", "varchar");
      queueFields.put("DescriptionImage", "image");
      queueFields.put("Status", "integer");
      queueFields.put("StatusText", "varchar");
      queueFields.put("PlaceTime", "datetime");
      queueFields.put("Priority", "integer");
      queueFields.put("AttemptCount", "integer");
      queueFields.put("UpdateTime", "datetime");
      queueFields.put("Data", "image"); // Binary data
      queueFields.put("ResultData", "image"); // Binary data
   }
   
   public jsqlite.Exception initQueueDatabase(){
      jsqlite.Exception e;
      try {
         openQueueDatabase();
         if(!isQueueTableExists()){
            createQueueTable();
         }
         else{
            upgradeQueueTable();
         }
         deleteOldEntries();
         e = null;
      } catch (jsqlite.Exception ex) {
         e = ex;
      }
           
      return e;
   }
   
   private void openQueueDatabase() throws jsqlite.Exception{
      queueDatabase = new MADatabase();
      queueDatabase.open(MnGlobals.getInstance().Pars.GetQueueDatabaseName(), 1);
      // Setting synchronous to 0 stops SQLite from waiting for data to reach disk on each write,
      // trading durability on power loss for speed.
      queueDatabase.exec("PRAGMA synchronous  = 0", null);
      queueDatabase.exec("PRAGMA temp_store_directory = '" + MnGlobals.getInstance().Pars.TempPath + "'", null);
   }
   
   private boolean isQueueTableExists() throws jsqlite.Exception{
      DataTable dt = queueDatabase.get_mn_table("SELECT name FROM sqlite_master WHERE type='table' AND name='UploadQueue'");
      return dt.Rows().size() != 0 && dt.Columns().columnExists("name") ? !CmnUtil.IsNullOrEmpty(dt.Rows().get(0).getByName("name")) : false;
   }
   
   private void createQueueTable() throws jsqlite.Exception{
      String query = "create table if not exists UploadQueue(";
      String strDelimiter = "";
      // HashMap iteration order is unspecified, so the column order of the created table is too.
      // Only the entry matching keyField gets "primary key", giving for example "Id varchar
      // primary key".
      for(Map.Entry<String, String> field : queueFields.entrySet()){
         String strPrimaryKey = field.getKey().equalsIgnoreCase(keyField) ? "primary key" : "";
         query = query + String.format("%s%s %s %s", strDelimiter, field.getKey(), field.getValue(), strPrimaryKey);
         strDelimiter = ", ";
      }
      query = query + ")";
      queueDatabase.exec(query, null);
   }
   
   /**
    * Runs only when the table's column count differs from the map's size. Each map column missing
    * from the table is then added with alter table; extra table columns are left as they are.
    */
   private void upgradeQueueTable() throws jsqlite.Exception{
      if(isNeedUpgradeQueueTable()){
         DataTable dataTable = queueDatabase.get_mn_table("select * from UploadQueue LIMIT 1");
         for(Map.Entry<String, String> field : queueFields.entrySet()){
            if(!dataTable.Columns().columnExists(field.getKey())){
               String query = String.format("alter table UploadQueue add column %s %s", field.getKey(), field.getValue());
               queueDatabase.exec(query, null);
            }
         }
      }
   }
   
   private boolean isNeedUpgradeQueueTable() throws jsqlite.Exception{
      DataTable dataTable = queueDatabase.get_mn_table("select * from UploadQueue LIMIT 1");
      return dataTable.Columns().size() != queueFields.size() ? true : false;
   }
   
   public void deleteOldEntries() throws jsqlite.Exception {
      deleteOldEntries(DAYS_LIMIT);
   }
   
   /**
    * Deletes succeeded rows placed before the start of today and any row placed more than
    * daysLimit days ago. With the default of 7, a failed row placed eight days ago is removed.
    */
   public void deleteOldEntries(int daysLimit) throws jsqlite.Exception {      
      queueDatabase.exec("delete from UploadQueue where (Status = 1 and PlaceTime < date('now')) or PlaceTime < date('now','-" + daysLimit + " day')", null);
   }

}
