/*
 * Runs a SQL instruction against the local database. Text without parameters runs once. With
 * parameters, it runs once per row of the attached data, each parameter replaced by that row's
 * value. With no data it runs once with every parameter replaced by the null form. Read
 * instructions put their query result into the command's result item; other types run as
 * non-queries.
 */
package SyncClient.SyncCommand;

import SyncClient.Common.SqlHelper;
import SyncClient.DataFormatTypes.Data;
import SyncClient.DataFormatTypes.DataSQL;
import SyncClient.SyncSession;

import com.velbetra.agent.DataItem.DataTable;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncSqlInstruction extends SyncInstruction
{
    public SyncSqlInstruction(boolean skipError, String instructionText, SyncCommand.SyncInstructionTypeEnum type, Data data)
    {
    	super (skipError, instructionText, type, data);
    }

    public void Execute() throws  Exception
    {
        ArrayList<String> arrParamNames = DataSQL.GetParams(InstructionText);
        String strInstruction;

        if (arrParamNames.size() == 0)
        {
            Execute(InstructionText);
        }
        else
        {
            if (DataObject != null)
            {

                ArrayList<HashMap<String, Object>> arrRows = DataObject.GetDataRows();
                if (arrRows != null)
                {
                    int index = 0;
                    for (HashMap<String, Object> rowValues : arrRows)
                    {
                        // Progress goes out on rows 0, 20, 40 and so on, and the session gets a
                        // chance to process events.
                        if (index % 20 == 0)
                        {
                            Display.setProcessedRow(index);
                            SyncSession.DoEvents();
                        }

                        strInstruction = SubstituteParams(InstructionText, arrParamNames, rowValues);
                        Execute(strInstruction);

                        index++;
                    }
                }
            }
            else
            {
                strInstruction = SubstituteParams(InstructionText, arrParamNames, null);
                Execute(strInstruction);
            }
        }
    }
    
    private void Execute(String sqlQuery) throws Exception
    {
        try
        {
            // A Read instruction needs a non-null DataObject, because the result is stored through
            // its command's result item.
            if (SyncCommand.SyncInstructionTypeEnum.Read == this.Type)
            {
                DataTable dt = SqlHelper.ExecuteMnQuery(sqlQuery, true);

                DataObject.syncCommand.resultItem.CreateSQLResultData(dt);
            }
            else
            {
                SqlHelper.ExecuteNonQuery(sqlQuery, true);
            }
        }
        catch (Exception ex)
        {
            // With SkipError set, a failing statement is dropped and the remaining rows still run.
            if (!SkipError)
                throw ex;
        }
    }

    private String SubstituteParams(String SqlQuery, ArrayList<String> arrParamNames, HashMap<String, Object> values)
    {
        String pureParam;
        int patternLength;

        for (String param : arrParamNames)
        {
            patternLength = GlobalData.SubstPattern.length();
            // Strips the substitution pattern from both ends of the parameter. With a
            // two-character pattern, a parameter XXidXX yields the row key id.
            pureParam = param.substring(patternLength, param.length() - patternLength);
            if (values != null && values.get(pureParam) != null)
            {
                // String.replace swaps every occurrence of the parameter, so a name used twice is
                // filled both times.
                SqlQuery = SqlQuery.replace(param, Data.GetDataString(values.get(pureParam)));
            }
            else
            {
                // A missing key, a null value or no row at all all give the text that
                // GetDataString produces for null.
                SqlQuery = SqlQuery.replace(param, Data.GetDataString(null));
            }
        }
        return SqlQuery;
    }
}
