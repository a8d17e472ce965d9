/*
 * Bulk-inserts the rows of an XML data set into the table named by the instruction text. It first
 * matches the data set's field names against the table's columns, then builds one parameterised
 * insert statement for the matched columns. It reuses that statement for every row inside a single
 * transaction, reports progress and yields to the session every 500 rows, and logs the row count,
 * elapsed time and rows per second at the end.
 */
package SyncClient.SyncCommand;

import SyncClient.Common.SqlHelper;
import SyncClient.DataFormatTypes.Data;
import SyncClient.DataFormatTypes.DataXML;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.LogHelper;
import SyncClient.SyncSession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import jsqlite.Stmt;

public class SyncSQLObjectInstruction extends SyncInstruction
{
	/**
	 * Dates are bound as text in this pattern: four-digit year, month and day, a literal T, then
	 * hours, minutes and seconds with no time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public SyncSQLObjectInstruction(boolean skipError, String instructionText, SyncCommand.SyncInstructionTypeEnum type, Data data)
    {
    	super (skipError, instructionText, type, data);
    }
	
	public void Execute() throws Exception, IOException, UserAbortException
    {
    	DoInserts();
    }
	
	private void DoInserts() throws Exception, IOException, UserAbortException
    {
		// XML insert
        if (DataObject == null || !(DataObject instanceof DataXML))
            return;

        DataXML.XmlDataSet xmlDataSet = (DataXML.XmlDataSet)DataObject.GetDataRows();
        
        if (xmlDataSet == null || xmlDataSet.getDataRows().size() == 0)
            return;
        
        int index = 0;
        
        // Column metadata for the target table; fields with no entry here are dropped from the
        // insert.
        Hashtable<String, SqlHelper.ColInfo> tableColumns = SqlHelper.GetTableColumns(InstructionText);
        // Position i of this array belongs to field i of the data set, and holds null when the
        // table has no such column.
        SqlHelper.ColInfo[] columnsToInsert = getAvailableColumns(tableColumns, xmlDataSet.getFieldNames());
        
        Stmt stmt = buildStatement(columnsToInsert); 
            
        // Only when every row has been stepped is TransactionSuccess called, so an exception skips
        // it and still reaches EndTransaction.
        SqlHelper.BeginTransaction();
        long start = System.currentTimeMillis();
		try
		{
			int valueIndex;
			for (DataXML.XmlDataValue[] rowValues : xmlDataSet.getDataRows()) {
				ShowLinesProcessed(index, false);

				// Resets the compiled statement so the next row can be bound and run on it.
				stmt.reset();

				 // Placeholder positions are 1-based and advance only for bound columns, while
				 // valueIndex follows every field. With fields a, x, c and no column x, a binds to
				 // 1 and c to 2.
				 int fInd = 1;
				 valueIndex = -1;
		
		                for (DataXML.XmlDataValue value : rowValues)
		                {
		                    ++valueIndex;
		                    if (columnsToInsert[valueIndex] == null)
		                    {
		                        continue;
		                    }
		                    if (value == null)
		                    {
		                        SqlHelper.ColInfo colInfo = columnsToInsert[valueIndex];
		                        // A missing value for a NOT NULL column is bound as an empty
		                        // string so the insert is not rejected; other columns get the
		                        // one-argument bind, which leaves the parameter null.
		                        if (colInfo.NotNull > 0)
		                            stmt.bind(fInd, "");
		                        else
		                            stmt.bind(fInd);
		                    }
		                    else
		                    {
		                        // DataType picks the binding: 0 integer, 1 decimal as double, 2
		                        // string, 3 date formatted with sdf.
		                        switch (value.DataType) {

		                            case 0:
		                                stmt.bind(fInd, value.getInt());
		                                break;

		                            case 1:
		                                stmt.bind(fInd, value.getDecimal().doubleValue());
		                                break;

		                            case 2:
		                                stmt.bind(fInd, value.getString());
		                                break;

		                            case 3:
		                            	String sss = sdf.format(value.getDate());
		                                stmt.bind(fInd, sss);
		                                break;
		                        }
		                    }

		                    fInd++;
		                }
		
		                index++;
		
		                while (stmt.step());
            }

            SqlHelper.TransactionSuccess();
            // Forces a final progress update with the full count, whatever it is modulo 500.
            ShowLinesProcessed(index,true);

            long completedIn = System.currentTimeMillis() - start;
            long rps = -1;
            // Rows per second, for example 2000 rows in 400 ms gives 5000. A run under 1 ms leaves
            // -1, which keeps the division from using zero.
            if (completedIn > 0)
                rps = (xmlDataSet.getDataRows().size()*1000)/completedIn;

            LogHelper.SqlWrite(String.valueOf(xmlDataSet.getDataRows().size())+" rows inserted in (ms) "+String.valueOf(completedIn)+"("+String.valueOf(rps)+")");
            
		}
		 finally
		 {
			 // The nested finally closes the statement even when ending the transaction throws.
			 try {
				 SqlHelper.EndTransaction();
			 } finally {
				 if( stmt != null )
					 stmt.close();
			 }
		
		 }
    }
	
	/**
	 * Walks the fields in order, so the result has exactly one slot per field.
	 */
	private SqlHelper.ColInfo[] getAvailableColumns(Hashtable<String, SqlHelper.ColInfo> avColumns, ArrayList<DataXML.KeyValueMap> columns)
    {
        SqlHelper.ColInfo[] cols = new SqlHelper.ColInfo[columns.size()];
        int index = 0;
        for(DataXML.KeyValueMap col : columns)
        {
            if(avColumns.containsKey(col.Key))
                cols[index] = avColumns.get(col.Key);
            index++;
        }

        return cols;
    }
	
	/**
	 * With columns a, null, c on table T the query becomes insert into T (a, c) values (?, ?).
	 * Null slots add neither a name nor a placeholder, so the order matches the binding loop.
	 */
	private Stmt buildStatement(SqlHelper.ColInfo[] columns) throws Exception
    {
        String query = "insert into " + InstructionText;
        String queryCols = "";
        String queryParamValues = "";
        
        for(SqlHelper.ColInfo col : columns)
        {
        	if( col != null ){
        		if(queryCols.length() > 0)
        		{
        			queryCols += ", ";
        			queryParamValues += ", ";
        		}
        		queryCols += col.Name;
        		queryParamValues += "?";
        	}
        }

        query = String.format("%1s (%2s) values (%3s)", query, queryCols, queryParamValues);
        
        try
        {
            return SqlHelper.CreateStatement(query);
        }
        catch (Exception sEx)
        {
            // The wrapped exception carries the full query text, so the failing statement shows in
            // the message.
            throw new Exception(query + ": " + sEx.getMessage(), sEx);
        }
    }
	
	private void ShowLinesProcessed(int index, boolean forceShow) throws UserAbortException
    {
        // write progress every 500 records
        if (index % 500 == 0 || forceShow)
        {
            Display.setProcessedRow(index);
            // Runs pending session events; it may throw UserAbortException, which ends the insert
            // through the finally block.
            SyncSession.DoEvents();
        }
    }
}
